/*
 * Builds, reads, renames and deletes models kept as native files, working through reader, writer,
 * import-helper and log objects that it looks up by name in the application context. init resolves
 * these objects, and every other method uses them, so init must run first. aggregateModel asks the
 * import helper which components of which models relate to modelPath, then reads those components
 * from each "Model_" file. It gathers them and their layer IDs into one new model and writes it
 * under aggrModelName + "_" + modelPath. Each read or write around a model is closed by endReader
 * or endWriter in a finally block. Failures are rethrown as CComponentSerializerException, or as
 * CNativeFileException for rename and delete.
 */
package selveria.c3d.graphics.nativefile.aggregate;

import selveria.c3d.core.i18n.CI18n;
import selveria.c3d.core.kernel.admin.base.IImportHelper;
import selveria.c3d.graphics.core.hyper.C3DHyperComponent;
import selveria.c3d.graphics.core.hyper.C3DHyperModel;
import selveria.c3d.graphics.core.hyper.CHyperObject;

import com.selveria.c3d.core.common.CNativeFileException;
import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextManager;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.log.ILog;
import com.selveria.c3d.core.serialization.CComponentSerializerException;
import com.selveria.c3d.core.sql.tablesource.CSQLTable;
import com.selveria.c3d.graphics.nativefile.IC3DAggregateModels;
import com.selveria.c3d.graphics.nativefile.INativeFileReader;
import com.selveria.c3d.graphics.nativefile.INativeFileWriter;
import com.selveria.c3d.graphics.nativefile.aggregate.IComponentSerializer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class CC3DAggregateModels extends CAppObject implements IC3DAggregateModels, IComponentSerializer {

    /**
     * Context handles filled in by init; each use calls getObject on them, so none may be used
     * before init has run.
     */
    private IContextObject importHelper;
    private IContextObject log;
    private IContextObject nativeReader;
    private IContextObject nativeWriter;

    /**
     * Registers this object under "COMPONENT_SERIALIZER" during preInit, so other context objects
     * can look it up before or during their own init.
     */
    @Override
    public void preInit(IContextManager contextManager) throws Exception {
        super.preInit(contextManager);
        contextManager.setObject("COMPONENT_SERIALIZER", this);
    }

    @Override
    public void init() throws Exception {
        super.init();

        // The import helper, reader and writer are required: a missing one stops init with a
        // CObjectMissingException that names it. The log is looked up without such a check.
        this.importHelper = this.getContextObject("IMPORT_HELPER");

        if (this.importHelper == null) {
            CObjectMissingException ex = new CObjectMissingException();
            ex.setObjectName("Import Helper");
            throw ex;
        }

        this.nativeReader = this.getContextObject("C3D_NATIVE_FILE_READER");

        if (this.nativeReader == null) {
            CObjectMissingException ex = new CObjectMissingException();
            ex.setObjectName("C3D Native File Reader");
            throw ex;
        }

        this.nativeWriter = this.getContextObject("C3D_NATIVE_FILE_WRITER");

        if (this.nativeWriter == null) {
            CObjectMissingException ex = new CObjectMissingException();
            ex.setObjectName("C3D Native File Writer");
            throw ex;
        }

        this.log = this.getContextObject("LOG");
    }

    @Override
    public void aggregateModel(String modelPath, String aggrModelName, String[] layerNameSubSet, CSQLTable parent)
            throws Exception {
        try {
            // This is the same name that deserializeAggregateModel reads back, so both must keep
            // the aggrModelName + "_" + modelPath order.
            String newModelName = aggrModelName + "_" + modelPath;

            // Remove a previously written aggregated model of the same name, if any
            try {
                // A true result from startReader leaves the file open, so it is ended before
                // deleteFile; any failure in this block is ignored and aggregation goes on.
                if (((INativeFileReader) this.nativeReader.getObject()).startReader(newModelName)) {
                    ((INativeFileReader) this.nativeReader.getObject()).endReader();
                    ((INativeFileReader) this.nativeReader.getObject()).deleteFile(newModelName);
                }
            } catch (Exception e) {
            }

            ((ILog) this.log.getObject())
                    .printLog("Retrieve Model Relations", ILog.INFO);
            // Elapsed milliseconds are multiplied by 0.001F and logged as seconds; for example,
            // 1500 ms prints as 1.5.
            long startTime = System.currentTimeMillis();

            // Keys are read as model names and values as lists of component hash codes held as
            // strings.
            HashMap modelLinks = ((IImportHelper) this.importHelper.getObject())
                    .getRelatedModels(modelPath, parent, aggrModelName);

            ((ILog) this.log.getObject()).printLog("Finish Retrieving Relations Time: "
                    + (System.currentTimeMillis() - startTime) * 0.001F, ILog.INFO);

            // A null or empty map writes nothing, but any earlier file of the same name has
            // already been removed above, so no aggregate file remains.
            if ((modelLinks != null) && (modelLinks.size() != 0)) {
                ((ILog) this.log.getObject()).printLog("Model Relations size "
                        + modelLinks.size(), ILog.INFO);

                C3DHyperModel newModel = new C3DHyperModel();
                newModel.setModelName(newModelName);

                long startTimeA = System.currentTimeMillis();

                Iterator itr = modelLinks.keySet().iterator();

                while (itr.hasNext()) {
                    String modelName = (String) itr.next();

                    ArrayList<String> hashCodes = (ArrayList) modelLinks.get(modelName);

                    // A model with no hash-code list is skipped without opening its file.
                    if (hashCodes != null) {
                        ArrayList iHashCodes = new ArrayList();

                        Iterator hashCodesItr = hashCodes.iterator();

                        while (hashCodesItr.hasNext()) {
                            String hashCode = (String) hashCodesItr.next();

                            // Each string is parsed as a decimal int, so "42" becomes 42; a
                            // non-numeric string throws NumberFormatException, which the outer
                            // catch wraps.
                            iHashCodes.add(Integer.valueOf(hashCode));
                        }

                        long startTimeB = System.currentTimeMillis();

                        ((ILog) this.log.getObject()).printLog("Retrieving "
                                + iHashCodes.size() + " components from " + modelName, ILog.INFO);

                        ((INativeFileReader) this.nativeReader.getObject()).startReader("Model_"
                                + modelName);

                        // Each source model gets its own reader session on "Model_" + modelName,
                        // the same file deserializeModel reads. The finally block ends that
                        // session even if getComponents throws, so the shared reader is closed
                        // before the next model or the error wrap.
                        C3DHyperComponent[] hyperComps;
                        try {
                            hyperComps = ((INativeFileReader) this.nativeReader.getObject()).getComponents(iHashCodes);
                        } finally {
                            ((INativeFileReader) this.nativeReader.getObject()).endReader();
                        }

                        ((ILog) this.log.getObject()).printLog("Finish Retrieving Components: "
                                + (System.currentTimeMillis() - startTimeB) * 0.001F, ILog.INFO);

                        ((ILog) this.log.getObject()).printLog("Adding components to New Model", ILog.INFO);

                        // A null result or null entries are skipped; every other component is
                        // added, and so is each non-null layer ID of its elements.
                        if (hyperComps != null) {
                            for (C3DHyperComponent hyperComp : hyperComps) {
                                if (hyperComp != null) {
                                    newModel.addComponent(hyperComp);

                                    CHyperObject[] elements = hyperComp.getElements();

                                    if (elements != null) {
                                        for (CHyperObject element : elements) {
                                            if (element.getLayerID() != null) {
                                                newModel.addLayer(element.getLayerID());
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                ((ILog) this.log.getObject()).printLog("Finish Retrieving Compoennts Time: "
                        + (System.currentTimeMillis() - startTimeA) * 0.001F, ILog.INFO);

                ((ILog) this.log.getObject()).printLog("Writing Aggregated Model to Native File", ILog.INFO);
                ((INativeFileWriter) this.nativeWriter.getObject()).startWriter(newModelName);
                // The whole model is written in one writer session, and endWriter runs even when
                // writeModel fails.
                try {
                    ((INativeFileWriter) this.nativeWriter.getObject()).writeModel(newModel);
                } finally {
                    ((INativeFileWriter) this.nativeWriter.getObject()).endWriter();
                }
            } else {
                ((ILog) this.log.getObject()).printLog("Model Relations is null", ILog.INFO);
            }
        } catch (Exception ex) {
            // The original message is copied, and the cause is kept as the previous exception.
            CComponentSerializerException ex2 = new CComponentSerializerException();
            ex2.setMessage(ex.getMessage());
            ex2.setPreviousException(ex);
            throw ex2;
        }
    }

    @Override
    public void serializeDefaultModel(C3DHyperModel hyperModel) throws CComponentSerializerException {
    }

    @Override
    public void serializeAggregatedModel(C3DHyperModel hyperModel) throws CComponentSerializerException {
    }

    @Override
    public C3DHyperModel deserializeAggregateModel(String aggrModelName, String modelPath)
            throws CComponentSerializerException {
        // The aggregate name comes first, as in IComponentSerializer, and the file name is the
        // one aggregateModel writes: aggrModelName "Agg" and modelPath "P1" give "Agg_P1".
        try {
            ((INativeFileReader) this.nativeReader.getObject()).startReader(aggrModelName + "_" + modelPath);
            // endReader runs in the finally block, so the reader is closed whether readModel
            // returns or throws.
            C3DHyperModel model;
            try {
                model = ((INativeFileReader) this.nativeReader.getObject()).readModel();
            } finally {
                ((INativeFileReader) this.nativeReader.getObject()).endReader();
            }

            return model;
        } catch (Exception ex) {
            CComponentSerializerException ex2 = new CComponentSerializerException();
            ex2.setMessage(ex.getMessage());
            ex2.setPreviousException(ex);
            throw ex2;
        }
    }

    /**
     * Reads the single-model file "Model_" + modelPath; aggregateModel reads its source components
     * from these same files.
     */
    @Override
    public C3DHyperModel deserializeModel(String modelPath)
            throws CComponentSerializerException {
        try {
            ((INativeFileReader) this.nativeReader.getObject()).startReader("Model_" + modelPath);
            C3DHyperModel model;
            try {
                model = ((INativeFileReader) this.nativeReader.getObject()).readModel();
            } finally {
                ((INativeFileReader) this.nativeReader.getObject()).endReader();
            }

            return model;
        } catch (Exception ex) {
            CComponentSerializerException ex2 = new CComponentSerializerException();
            ex2.setMessage(ex.getMessage());
            ex2.setPreviousException(ex);
            throw ex2;
        }
    }

    @Override
    public void serializeAggregatedModel(String modelPath, String aggrModelName, String[] layerNameSubSet,
            CSQLTable parent)
            throws CComponentSerializerException {
        try {
            // aggregateModel already wraps its failures, so a failure here arrives wrapped twice
            // in CComponentSerializerException.
            aggregateModel(modelPath, aggrModelName, layerNameSubSet, parent);
        } catch (Exception ex) {
            CComponentSerializerException ex2 = new CComponentSerializerException();
            ex2.setMessage(ex.getMessage());
            ex2.setPreviousException(ex);
            throw ex2;
        }
    }

    @Override
    public void renameModel(String oldName, String newName) throws Exception {
        try {
            ((INativeFileReader) this.nativeReader.getObject()).startReader(oldName);
            // The names are used as given, with no "Model_" prefix. The model is read under
            // oldName and written under newName. The old file is deleted only after the write
            // succeeds, so a failed write leaves the old file in place.
            C3DHyperModel model;
            try {
                model = ((INativeFileReader) this.nativeReader.getObject()).readModel();
            } finally {
                ((INativeFileReader) this.nativeReader.getObject()).endReader();
            }

            model.setModelName(newName);

            ((INativeFileWriter) this.nativeWriter.getObject()).startWriter(newName);
            try {
                ((INativeFileWriter) this.nativeWriter.getObject()).writeModel(model);
            } finally {
                ((INativeFileWriter) this.nativeWriter.getObject()).endWriter();
            }

            ((INativeFileReader) this.nativeReader.getObject()).deleteFile(oldName);
        } catch (Exception e) {
            CNativeFileException ex = new CNativeFileException();
            ex.setMessage(CI18n.getString("Error Renaming Model"));
            ex.setPreviousException(e);
            throw ex;
        }
    }

    /**
     * Deletes the file named exactly modelName through the reader, without opening a reader
     * session.
     */
    @Override
    public void deleteModel(String modelName) throws Exception {
        try {
            ((INativeFileReader) this.nativeReader.getObject()).deleteFile(modelName);
        } catch (Exception e) {
            CNativeFileException ex = new CNativeFileException();
            ex.setMessage(CI18n.getString("Error Deleting Model"));
            ex.setPreviousException(e);
            throw ex;
        }
    }
}
