/*
 * Plugs timeline snippets, of type "TIMELINE", into the snippet framework; the outer class extends
 * the abstract snippet agent and hands out an inner agent that does the work. postInit must run
 * before the inner agent is used, because it looks up the heap manager and timeline executer
 * context objects that variable-type listing and execution read. The inner agent converts between
 * generic and timeline snippet data, keeping the timeline text in a single TIMELINE_STRING
 * property. It checks new snippets for name clashes in the snippet manager and runs a stored
 * timeline through the executer with the caller's parameter values.
 */
package selveria.c3d.core.snippet.timeline.agent;

import selveria.c3d.core.i18n.CI18n;
import selveria.c3d.core.snippet.exception.CSnippetAgentException;
import selveria.c3d.core.snippet.timeline.base.CTimelineSnippetData;
import selveria.c3d.core.snippet.timeline.base.ITimelineSnippetAgent;
import selveria.c3d.core.snippet.timeline.base.ITimelineSnippetPropertyTypes;
import selveria.c3d.core.timeline.base.ITimelineExecuter;

import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.heap.IHeapManager;
import com.selveria.c3d.core.heap.IHeapObject;
import com.selveria.c3d.core.snippet.CAbstractSnippetAgent;
import com.selveria.c3d.core.snippet.CAgentSpecificSnippetData;
import com.selveria.c3d.core.snippet.CSnippet;
import com.selveria.c3d.core.snippet.CSnippetData;
import com.selveria.c3d.core.snippet.CSnippetParameter;
import com.selveria.c3d.core.snippet.CSnippetProperty;
import com.selveria.c3d.core.snippet.ISnippetAgent;
import com.selveria.c3d.core.snippet.ISnippetManager;
import com.selveria.c3d.core.type.ITypeObject;

import java.util.ArrayList;

public class CTimelineSnippetAgent extends CAbstractSnippetAgent
{
    /**
     * Filled in postInit and null before then; getSupportedVariableTypes returns null while it is
     * null.
     */
    private IContextObject heapManager;
    /**
     * Filled in postInit and read by executeSnippet, which casts its object to ITimelineExecuter
     * on each run.
     */
    private IContextObject timelineExecuter;
    
    /**
     * Created once in the constructor and returned by every getSnippetAgent call, so all callers
     * share one inner agent.
     */
    private TimelineSnippetAgent snippetAgent;
    
    public CTimelineSnippetAgent()
    {
        this.snippetAgent = new TimelineSnippetAgent();
    }
    
    public void postInit() throws Exception
    {   
        super.postInit();
        // Looks up the context objects by fixed keys. If a lookup gives null, variable-type
        // listing returns null and execution fails with a wrapped exception.
        this.heapManager = this.getContextObject("HEAP_MANAGER");
        this.timelineExecuter = this.getContextObject("TIMELINE_EXECUTER");
    }
       
    protected ISnippetAgent getSnippetAgent()
    {
        return this.snippetAgent;
    }
    
    protected String getSnippetType()
    {
        return "TIMELINE";
    }
    
    /**
     * Non-static inner class, so it reaches the outer agent's context handles and inherited
     * snippet manager through CTimelineSnippetAgent.this.
     */
    class TimelineSnippetAgent implements ITimelineSnippetAgent
    {
        public TimelineSnippetAgent()
        {       
        }
        
        public boolean isSilentSnippetAgent()
        {
            return false;
        }
        
        public CSnippetParameter createSnippetParameter(String parameterName,
                                                        String variableType,
                                                        String accessType)
        throws CSnippetAgentException
        {
            // Delegates to the outer agent's snippet manager as is; the access and variable types
            // are not checked against the supported lists here.
            ISnippetManager snippetManager = 
            (ISnippetManager)CTimelineSnippetAgent.this.snippetManager.getObject();            
            return snippetManager.createSnippetParameter(parameterName, variableType, accessType);
        }
        
        public String[] getSupportedAccessTypes()
        {
            // Timeline parameters are input-only, so "IN" is the only access type offered.
            return new String[] { "IN" };
        }
        
        public String[]
        getSupportedVariableTypes()
        {      
            if(CTimelineSnippetAgent.this.heapManager == null)
                return null;
            IHeapManager manager = (IHeapManager)heapManager.getObject();
            IHeapObject[] heapObjects = manager.getHeapObjects();
            
            if((heapObjects == null) || (heapObjects.length <= 0))
            {
                return null;
            }
            
            // Collects the type name of each heap object that has a type object, in heap order and
            // keeping repeats. For example, heap objects typed A, untyped and A give {A, A}.
            ArrayList list = new ArrayList(heapObjects.length);
            for(IHeapObject heapObject : heapObjects)
            {
                ITypeObject typeObject = heapObject.getTypeObject();
                if(typeObject != null)
                {
                    list.add(typeObject.getObjectTypeName());
                }
            }
            
            // An empty list, when no heap object had a type, becomes null rather than a
            // zero-length array.
            if(list.size() > 0)
            {
                String[] variableTypes = new String[list.size()];
                list.toArray(variableTypes);
                return variableTypes;
            }
            else
            {
                return null;
            }
        }
        
        /**
         * Copies name, caption, description and parameters from the generic data, then takes the
         * timeline text from the TIMELINE_STRING property.
         */
        public CAgentSpecificSnippetData createAgentSpecificSnippetData(CSnippetData snippetData)
        throws CSnippetAgentException
        {
            CTimelineSnippetData timelineSnippetData = new CTimelineSnippetData(snippetData.getName());
            timelineSnippetData.setCaption(snippetData.getCaption());
            timelineSnippetData.setDescription(snippetData.getDescription());
            timelineSnippetData.setParameters(snippetData.getParameters());
            
            CSnippetProperty[] properties = snippetData.getProperties();
            // The properties array must be non-null here. If TIMELINE_STRING appears more than
            // once the last value wins, and if it is absent the timeline string stays unset.
            for(CSnippetProperty property : properties){
                if(property.getName().equals(ITimelineSnippetPropertyTypes.TIMELINE_STRING)){
                    timelineSnippetData.setTimelineString((String)property.getSingleValue());
                }
            }
            return timelineSnippetData;
        }
        
        /**
         * Checks in a fixed order: data type, non-blank name, name not already taken in the
         * snippet manager, non-blank timeline text. The first failing check throws a snippet agent
         * exception with a translated message.
         */
        public CSnippetData createSnippetData(CAgentSpecificSnippetData snippetData)
        throws CSnippetAgentException
        {
            if(!(snippetData instanceof CTimelineSnippetData))
            {
                CSnippetAgentException exception = new CSnippetAgentException();
                exception.setMessage(CI18n.getString("Incompatible snippet data"));
                throw exception;
            }
            
            CTimelineSnippetData timelineSnippetData = (CTimelineSnippetData)snippetData;
            
            // Trimming rejects whitespace-only names: "   " trims to "" and fails with the
            // missing-name message.
            if((timelineSnippetData.getName() == null) || timelineSnippetData.getName().trim().equals(""))
            {
                CSnippetAgentException exception = new CSnippetAgentException();
                exception.setMessage(CI18n.getString("Snippet name is missing"));
                throw exception;
            }
            ISnippetManager snippetManager = 
            (ISnippetManager)CTimelineSnippetAgent.this.snippetManager.getObject();            
            if(snippetManager.getSnippet(timelineSnippetData.getName()) != null)
            {
                CSnippetAgentException exception = new CSnippetAgentException();
                exception.setMessage(
                    CI18n.getString("Snippet name already in use"));
                throw exception;
            }
            
            
            if((timelineSnippetData.getTimelineString() == null) || timelineSnippetData.getTimelineString().trim().equals(""))
            {
                CSnippetAgentException exception = new CSnippetAgentException();
                exception.setMessage(CI18n.getString("Invalid or missing Script"));
                throw exception;
            }
            
            
            // The result carries the TIMELINE type and exactly one property holding the timeline
            // text, the form that executeSnippet and createAgentSpecificSnippetData read back.
            CSnippetData snippetObject = new CSnippetData(timelineSnippetData.getName(), CTimelineSnippetAgent.this.getSnippetType());
            snippetObject.setCaption(timelineSnippetData.getCaption());
            snippetObject.setDescription(timelineSnippetData.getDescription());
            snippetObject.setParameters(timelineSnippetData.getParameters());
            
            
            CSnippetProperty property = new CSnippetProperty(
                ITimelineSnippetPropertyTypes.TIMELINE_STRING, timelineSnippetData.getTimelineString());
            snippetObject.setProperties(new CSnippetProperty[] { property });
            
            return snippetObject;
        }
        
        /**
         * Finds the snippet's timeline text, then passes it, the snippet's declared parameters and
         * the caller's value rows to the timeline executer, returning whatever the executer
         * returns.
         */
        public Object executeSnippet(CSnippet snippet, Object[][] parameterValues)
        throws CSnippetAgentException
        {
            CSnippetProperty[] properties = snippet.getProperties();
            
            if((properties == null) || (properties.length == 0))
            {
                CSnippetAgentException exception = new CSnippetAgentException();
                exception.setMessage(
                    CI18n.getString("Invalid snippet data: Snippet properties are invalid or missing"));
                throw exception;
            }
            
            String timelineString = null;
            for(CSnippetProperty property : properties){
                if(property.getName().equals(ITimelineSnippetPropertyTypes.TIMELINE_STRING)){
                    timelineString = (String)property.getSingleValue();
                }
            }
            
            // Only null is rejected here, unlike createSnippetData, so an empty timeline string
            // still reaches the executer.
            if(timelineString == null)
            {
                CSnippetAgentException exception = new CSnippetAgentException();
                exception.setMessage(
                    CI18n.getString("Invalid snippet data: Invalid or missing Timeline"));
                throw exception;
            }
            
            
            CSnippetParameter[] parameters = snippet.getParameters();
            Object result = null;
            // Any exception from fetching or running the executer, including a null executer
            // handle, is printed, then rethrown as a snippet agent exception that carries it as
            // the previous exception and has no message set.
            try{
                ITimelineExecuter timelineExecuter = (ITimelineExecuter)CTimelineSnippetAgent.this.timelineExecuter.getObject();
                result = timelineExecuter.runTimeline(timelineString,parameters,parameterValues);
            }catch(Exception exception){
                exception.printStackTrace();
                CSnippetAgentException snippetagentException = new CSnippetAgentException();
                snippetagentException.setPreviousException(exception);
                throw snippetagentException;
            }
            return result;
        }
    }
}
