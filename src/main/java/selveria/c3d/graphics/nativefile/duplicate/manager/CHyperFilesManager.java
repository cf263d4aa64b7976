/*
 * Removes duplicate components from a stored model by reading it through a component serializer
 * taken from the application context, dropping the components named by an int array, and writing
 * it back. init must run first, because it sets the serializer field that both helpers use. A
 * model class of exactly "Model" selects the default read and write calls, and any other class
 * selects the aggregate ones. Serializer failures are rethrown as CHyperFilesManagerException with
 * a localized message.
 */
package selveria.c3d.graphics.nativefile.duplicate.manager;

import selveria.c3d.core.i18n.CI18n;
import selveria.c3d.graphics.core.hyper.C3DHyperModel;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.serialization.CComponentSerializerException;
import com.selveria.c3d.graphics.nativefile.aggregate.IComponentSerializer;
import com.selveria.c3d.graphics.nativefile.duplicate.CHyperFilesManagerException;
import com.selveria.c3d.graphics.nativefile.duplicate.IHyperFilesManager;

/**
 * This model files manager deals with model duplicate.
 */
public class CHyperFilesManager extends CAppObject implements IHyperFilesManager
{
    /**
     * Model class for which duplicate will be removed.
     */
    private final String MODEL_CLASS;

    /**
     * Component serializer
     */
    private IContextObject componentSerializer;

    /**
     * Class constructor
     */
    public CHyperFilesManager()
    {
        // Compared by case-sensitive equals in both helpers, so "model" or "MODEL" takes the
        // aggregate path.
        MODEL_CLASS = "Model";
    }

    @Override
    public void init() throws Exception
    {
        super.init();

        // init fails at once with CObjectMissingException when this lookup returns null, so later
        // methods dereference the field without checking it.
        componentSerializer = getContextObject("COMPONENT_SERIALIZER");

        if (componentSerializer == null)
        {
            final CObjectMissingException objectMissingException = new CObjectMissingException();

            objectMissingException.setObjectName("Component Serializer");

            throw objectMissingException;
        }
    }

    @Override
    public void removeDuplicateComponents(final String modelClass, final String componentName,
            final int[] duplicates)
                    throws CHyperFilesManagerException
    {
        // The read, removal and write act on one model object in this order; if reading throws,
        // nothing is removed or written back.
        C3DHyperModel hyperModel;

        // Obtain the model
        hyperModel = deserializeModel(modelClass, componentName);

        // Remove the duplicates
        hyperModel.removeComponents(duplicates);

        // Serialize the model once again
        reSerializeModel(hyperModel, modelClass);

    }

    /**
     * Deserialize models according to model class
     * 
     * @param modelClass
     *            class of the model
     * @param componentName
     *            name of the component
     * @return hyper model
     * @throws CHyperFilesManagerException
     *             if the model cannot be deserialized
     */
    private C3DHyperModel deserializeModel(final String modelClass, final String componentName)
            throws CHyperFilesManagerException
    {
        try
        {
            // A null modelClass throws NullPointerException here, which the catch below does not
            // turn into CHyperFilesManagerException.
            if (modelClass.equals(MODEL_CLASS))
            {
                // The context object is cast on every call, and a ClassCastException is not caught
                // here.
                return ((IComponentSerializer) componentSerializer.getObject()).deserializeModel(componentName);
            }
            else
            {
                // Unlike the default path, the aggregate read also receives the model class.
                return ((IComponentSerializer) componentSerializer.getObject()).deserializeAggregateModel(modelClass, componentName);
            }
        }
        catch (CComponentSerializerException componentSerializerException)
        {
            final CHyperFilesManagerException hyperFilesManagerException = new CHyperFilesManagerException();

            hyperFilesManagerException.setMessage(CI18n.getString("Unable to deserialize models for duplicate removal"));

            throw hyperFilesManagerException;
        }
    }

    /**
     * Re-Serialize the models once again.
     * 
     * @param hyperModel
     *            hyper model to serialize
     * @param modelClass
     *            class of the model
     */
    private void reSerializeModel(final C3DHyperModel hyperModel, final String modelClass)
            throws CHyperFilesManagerException
    {
        try
        {
            // Uses the same test as deserializeModel, so a model read by the aggregate call is
            // written back by the aggregate call.
            if (modelClass.equals(MODEL_CLASS))
            {
                ((IComponentSerializer) componentSerializer.getObject()).serializeDefaultModel(hyperModel);
            }
            else
            {
                ((IComponentSerializer) componentSerializer.getObject()).serializeAggregatedModel(hyperModel);
            }
        }
        catch (CComponentSerializerException componentSerializerException)
        {
            final CHyperFilesManagerException hyperFilesManagerException = new CHyperFilesManagerException();

            hyperFilesManagerException.setMessage(CI18n.getString("Unable to re-serialize models after duplicate removal"));

            throw hyperFilesManagerException;
        }
    }
}
