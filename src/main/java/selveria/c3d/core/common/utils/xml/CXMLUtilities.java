/*
 * Pretty-prints XML text or a DOM node with a chosen indent, and parses XML text into a DOM
 * document, using the JDK's internal Xerces parser and serializer. Any failure is rethrown as a
 * CXMLUtilitiesException that carries the original message and cause.
 */
package selveria.c3d.core.common.utils.xml;

import com.sun.org.apache.xerces.internal.parsers.DOMParser;
import com.sun.org.apache.xml.internal.serialize.OutputFormat;
import com.sun.org.apache.xml.internal.serialize.XMLSerializer;

import java.io.StringReader;
import java.io.StringWriter;

import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * XML utilities class that implements auxiliar methods for XML managing.
 */
public class CXMLUtilities {
	
	public static String formatXML(String xml, int indentSpaces, boolean keepComments) throws CXMLUtilitiesException {
		
		// Parses the text first, so malformed input fails in stringToXML before any formatting
		// starts.
		return formatXML(stringToXML(xml), indentSpaces, keepComments);
	}
	
	public static String formatXML(Node node, int indentSpaces, boolean keepComments) throws CXMLUtilitiesException {
		
		try{
			OutputFormat of = null;
			of = new OutputFormat();
			
			of.setIndenting(true);
			// indentSpaces is the number of spaces added per nesting level.
			of.setIndent(indentSpaces);
			
			StringWriter out = new StringWriter();
			XMLSerializer serializer = new XMLSerializer(out, of);
			serializer.serialize(node);
			
			return out.toString();
		}
		catch(Exception e){
			CXMLUtilitiesException xmlException = new CXMLUtilitiesException();
			xmlException.setMessage(e.getMessage());
			xmlException.setPreviousException(e);
			
			throw xmlException;
		}
	}
	
	public static Node stringToXML(String xml) throws CXMLUtilitiesException{
		
		StringReader stringReader = new StringReader(xml);
		InputSource inputSource = new InputSource(stringReader);
		DOMParser domParser=new DOMParser();
		try{
			//External entities are not resolved
			domParser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			domParser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			domParser.parse(inputSource);
			// Returns the whole parsed Document, typed as a Node so that formatXML can take it
			// directly.
			return domParser.getDocument();
		}
		catch (Exception e){
			CXMLUtilitiesException xmlException = new CXMLUtilitiesException();
			xmlException.setMessage(e.getMessage());
			xmlException.setPreviousException(e);
			
			throw xmlException;
		}
	}
}
