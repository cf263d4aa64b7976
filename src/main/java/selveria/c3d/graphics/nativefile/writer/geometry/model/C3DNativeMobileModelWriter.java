/*
 * Serializes a hyper model into a binary layout: a small version header, the model details, a
 * start marker, one cache block per component in sorted order, and an end marker. writeHyperModel
 * drives this sequence. It writes every section first to the optional full stream and then to the
 * LQ stream, which is always written, so both receive the same calls in the same order. Each
 * component block lists the vertices, then the normals, then the triangle indices of its mesh
 * caches, meshes and reused solids. The indices are shifted so they address the component's
 * combined vertex list. A failure in any step is wrapped in a CNativeFileException with a
 * localized message.
 */
package selveria.c3d.graphics.nativefile.writer.geometry.model;

import selveria.c3d.core.i18n.CI18n;
import selveria.c3d.graphics.core.hyper.C3DHyperComponent;
import selveria.c3d.graphics.core.hyper.C3DHyperModel;
import selveria.c3d.graphics.core.hyper.CHyperMesh;
import selveria.c3d.graphics.core.hyper.CHyperMeshCache;
import selveria.c3d.graphics.core.hyper.CHyperObject;
import selveria.c3d.graphics.core.hyper.CHyperSolidReuse;
import selveria.c3d.graphics.core.hyper.HMS.CHMTriangle;
import selveria.c3d.graphics.core.hyper.HMS.CHMVertex;
import selveria.c3d.graphics.core.hyper.common.C3DNormal;
import selveria.c3d.graphics.core.hyper.utils.CAlgebra;
import selveria.c3d.graphics.nativefile.writer.geometry.common.C3DGeometryObjectWriter;
import selveria.c3d.graphics.nativefile.writer.geometry.common.I3DObjectsIdentifiers;

import com.selveria.c3d.core.common.CNativeFileException;
import com.selveria.c3d.core.log.ILog;

import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Byte encoding goes through the inherited pbc converter, and every reused solid is expanded from
 * the inherited unitCylinder mesh, which serves as a shared template.
 */
public class C3DNativeMobileModelWriter extends C3DGeometryObjectWriter {

    /**
     * The major and minor version are written as two ints straight after the version marker in
     * every header.
     */
    private int majorVersion = 0;
    private int minorVersion = 1;

    public C3DNativeMobileModelWriter(ILog logo) {
        super(logo);
    }

    /**
     * Writes the whole model to both streams. out may be null, in which case only outLQ receives
     * data. outLQ is written unconditionally, so it has to be a usable stream. Header and
     * model-details failures surface from their own methods with their own messages. Only the
     * component section is wrapped with the COMPONENTS message.
     */
    public void writeHyperModel(C3DHyperModel myModel, OutputStream out,
            OutputStream outLQ) throws CNativeFileException {
        /* write the header for the file */
        if (out != null) {
            // The header and the model details must precede the component marker in each stream,
            // so each section is finished on both streams before the next one starts.
            writeSmallHeader(out);
        }
        writeSmallHeader(outLQ);

        /* write the model general details */
        if (out != null) {
            this.writeModelDetails(myModel, out);
        }
        this.writeModelDetails(myModel, outLQ);

        // Components are keyed by integer in a HashMap whose iteration order is unspecified, hence
        // the explicit sort before writing.
        HashMap<Integer, C3DHyperComponent> components = myModel
                .getComponents();
        try {
            /* components section start marker */
            if (out != null) {
                out.write(I3DObjectsIdentifiers.START_COMPONENT_CODE);
            }
            outLQ.write(I3DObjectsIdentifiers.START_COMPONENT_CODE);
            // The list is sorted once and reused for both streams, so the full and LQ files list
            // components in the same order.
            ArrayList<C3DHyperComponent> sortedComponents = sortComponents(components);
            for (C3DHyperComponent component : sortedComponents) {
                /* write the component */
                if (out != null) {
                    // writeComponentCache rewinds every buffer it reads. This lets the second call
                    // for outLQ read the same vertices, normals and indices again from position
                    // zero.
                    this.writeComponentCache(out, component);
                }
                this.writeComponentCache(outLQ, component);
            }
            /* components section end marker */
            if (out != null) {
                out.write(I3DObjectsIdentifiers.END_COMPONENT_CODE);
            }
            outLQ.write(I3DObjectsIdentifiers.END_COMPONENT_CODE);
        } catch (Exception err) {
            // Any stream or conversion error is rethrown as a CNativeFileException with the
            // original exception attached as its cause.
            CNativeFileException fileErr = new CNativeFileException();
            fileErr.setPreviousException(err);
            fileErr.setMessage(CI18n
                    .getString("Unable to write \"COMPONENTS\" object on the ouput file."));
            throw fileErr;
        }
    }

    /**
     * Header layout: the version marker, the major version int, the minor version int, the header
     * location marker, then the padding produced by pbc.pad(90).
     */
    private int writeSmallHeader(OutputStream out) throws CNativeFileException {
        try {
            /* header start marker */
            out.write(I3DObjectsIdentifiers.VERSION_ID_CODE);
            out.write(pbc.convertIntToBytes(majorVersion));
            out.write(pbc.convertIntToBytes(minorVersion));
            /* header end marker */
            out.write(I3DObjectsIdentifiers.HEADER_LOCATION_CODE);
            out.write(pbc.pad(90));
        } catch (Exception err) {
            CNativeFileException fileErr = new CNativeFileException();
            fileErr.setPreviousException(err);
            fileErr.setMessage(CI18n
                    .getString("Unable to write \"INITIAL HEADER\" object on the ouput file."));
            throw fileErr;
        }
        // The size is reported as the fixed value 100 rather than accumulated from the individual
        // writes.
        return 100;
    }

    /**
     * Writes the model marker, the name as a length-prefixed string, the max and min distance, the
     * component count, the model bounding box and the layers. It returns the byte total, which is
     * built from per-field counts plus the sizes returned by the bounding box and layer writers.
     */
    private int writeModelDetails(C3DHyperModel myModel, OutputStream out)
            throws CNativeFileException {
        int bytesWritten = 0;
        try {
            /* model details marker */
            out.write(I3DObjectsIdentifiers.MODEL_DETAILS_CODE);
            /* write the name of the model */
            String modelName = myModel.getModelName();
            // The length written is the char count, not the byte count. The running total assumes
            // 2 bytes per char, so a name of 5 chars counts 1 + 4 + 10 = 15 bytes.
            out.write(pbc.convertIntToBytes(modelName.length()));
            out.write(pbc.convertStringToBytes(modelName));
            /* count the marker, the name length and the name */
            bytesWritten += 1 + 4 + (modelName.length() * 2);
            /* write the max distance */
            out.write(pbc.convertFloatToBytes(myModel.getMaxDistance()));
            /* write the min distance */
            out.write(pbc.convertFloatToBytes(myModel.getMinDistance()));
            /* write the number of components of this model */
            out.write(pbc.convertIntToBytes(myModel.getNumComponents()));
            // Max distance, min distance and component count are 4 bytes each.
            bytesWritten += 4 + 4 + 4;
            /* write the bounding box of the complete model */
            bytesWritten += this.writeBoundingBox(out, myModel.getModelBBox());

            /* write the layers of the model */
            bytesWritten += this.writeLayers(out, myModel.getLayers());
        } catch (Exception err) {
            CNativeFileException fileErr = new CNativeFileException();
            fileErr.setPreviousException(err);
            fileErr.setMessage(CI18n
                    .getString("Unable to write \"MODEL DETAILS\" object on the ouput file."));
            throw fileErr;
        }
        return bytesWritten;
    }

    /*
     * sort the components by their natural order
     */
    public ArrayList<C3DHyperComponent> sortComponents(
            HashMap<Integer, C3DHyperComponent> components) {
        // Copies the map values into a list so they can be ordered. Keys are dropped, so ordering
        // relies only on the components' own compareTo.
        ArrayList<C3DHyperComponent> list = new ArrayList<>();
        /* convert it to arraylist */
        for (C3DHyperComponent component : components.values()) {
            list.add(component);
        }
        // Collections.sort is stable, so components that compare equal keep the iteration order
        // they had in the map's values.
        Collections.sort(list);
        return list;
    }

    /*
     * call quick sort
     */
    public void sort(ArrayList<C3DHyperComponent> components) {
        // An empty list gives quickSort(0, -1), which returns immediately; a single element gives
        // (0, 0), which also returns.
        quickSort(components, 0, components.size() - 1);
    }

    /*
     * perform the quick sort
     */
    private void quickSort(ArrayList<C3DHyperComponent> components, int start,
            int end) {
        // Ranges of zero or one element are already sorted.
        if (start >= end) {
            /* end of recursion */
            return;
        } else {
            // Two-element ranges are ordered by a single compare-and-swap, so the partitioning
            // below never runs on fewer than three elements.
            if (start == end - 1) {
                int comparison = components.get(start).compareTo(
                        components.get(end));
                if (comparison > 0) {
                    /* swap */
                    C3DHyperComponent temp = components.get(start);
                    components.set(start, components.get(end));
                    components.set(end, temp);
                }
                return;
            }

            // The middle element is parked at the end so the partition scan can run over the whole
            // range without moving it.
            int mid = (start + end) / 2;
            /* choose a pivote I use middle */
            C3DHyperComponent pivot = components.get(mid);
            /* swap the pivot to the end */
            components.set(mid, components.get(end));
            components.set(end, pivot);

            int startRun = start;
            int endRun = end;
            // startRun moves right past elements not greater than the pivot and endRun moves left
            // past elements not less than it. Misplaced pairs are swapped until the two indices
            // meet, and the meeting index becomes the pivot's final slot.
            while (startRun < endRun) {
                while (components.get(startRun).compareTo(pivot) <= 0
                        && startRun < endRun) {
                    startRun++;
                }

                while (components.get(endRun).compareTo(pivot) >= 0
                        && startRun < endRun) {
                    endRun--;
                }

                /* do we have to swap */
                if (startRun < endRun) {
                    C3DHyperComponent temp = components.get(startRun);
                    components.set(startRun, components.get(endRun));
                    components.set(endRun, temp);
                }
            }

            /* swap back the pivot */
            components.set(end, components.get(endRun));
            components.set(endRun, pivot);

            // The pivot at endRun is in its final position, so it is excluded from both recursive
            // ranges.
            quickSort(components, start, endRun - 1);
            quickSort(components, endRun + 1, end);

        }
    }

    /*
     * write the component
     */
    protected int writeComponentCache(OutputStream out,
            C3DHyperComponent component) throws CNativeFileException {
        // Block layout: the component marker, the ID, the bounding box, the layer, the vertex
        // count, every element's vertices, every element's normals, the cache subset count, then
        // every element's triangle indices. The three element loops must visit componentElements
        // in the same order, otherwise normals and offset indices would no longer line up with
        // their vertices.
        int bytesWritten = 0;
        try {
            /* write the objectId */
            out.write(I3DObjectsIdentifiers.HYPER_CACHE_COMPONENT_CODE);
            bytesWritten += 1;
            /* write the ID */
            out.write(pbc.convertIntToBytes(component.getComponentID()));
            bytesWritten += 4;
            /* write bounding box of the component */
            bytesWritten += this.writeBoundingBox(out,
                    component.getBoundingBox());
            /* write the layer properties */
            bytesWritten += this
                    .writeLayer(out, component.getLayer());

            /* write the number of points/vertices */
            int numberOfVertices = component.getVertexCount();
            // The count comes from getVertexCount, not from the elements, so it has to equal the
            // number of vertices emitted below for a reader to split the vertex and normal arrays
            // correctly.
            out.write(pbc.convertIntToBytes(numberOfVertices));
            CHyperObject[] componentElements = component.getElements();
            /****************
             * write vertices*
             ***************/
            /* write each of the components elements (mesh/solids) */
            for (CHyperObject object : componentElements) {
                // Reads numVertices xyz triples from the buffer's current position, 12 bytes per
                // vertex. A null vertex buffer writes nothing for this cache.
                if (object instanceof CHyperMeshCache) {
                    CHyperMeshCache cache = (CHyperMeshCache) object;
                    FloatBuffer faceVertices = cache.getVertices();
                    int numVertices = cache.getNumVertices();
                    if (faceVertices != null) {
                        for (int i = 0; i < numVertices; i++) {
                            /* write the vertices */
                            out.write(pbc.convertFloatToBytes(faceVertices
                                    .get()));
                            out.write(pbc.convertFloatToBytes(faceVertices
                                    .get()));
                            out.write(pbc.convertFloatToBytes(faceVertices
                                    .get()));
                        }

                        /* update the number of bytes written */
                        bytesWritten += numVertices * 3 * 4;

                        /* rewind the buffer */
                        faceVertices.rewind();
                    }
                } else if (object instanceof CHyperMesh) {
                    // Each mesh vertex is written as three 4-byte floats, in array order, which is
                    // the order its vertex IDs are expected to index.
                    CHMVertex[] vertices = ((CHyperMesh) object).getVertices();

                    for (int i = 0; i < vertices.length; i++) {
                        CHMVertex vertex = vertices[i];
                        /* write the vertices */
                        out.write(pbc.convertFloatToBytes(vertex.getX()));
                        bytesWritten += 4;
                        out.write(pbc.convertFloatToBytes(vertex.getY()));
                        out.write(pbc.convertFloatToBytes(vertex.getZ()));
                        bytesWritten += 4 + 4;
                    }
                } else if (object instanceof CHyperSolidReuse) {
                    CHyperSolidReuse solid = (CHyperSolidReuse) object;
                    /* check if the solid has a matrix set */
                    if (solid.getMatrix() == null) {
                        // The rotation matrix is built from the quaternion on first use and stored
                        // on the solid, so the normal pass below can read solid.getMatrix()
                        // directly.
                        solid.setMatrix(solid.getQuat().toMatrix());
                    }
                    /* solid reuse is a cylinder */
                    CHMVertex[] vertices = unitCylinder.getVertices();
                    float[] translate = solid.getTranslate();
                    float[] scale = solid.getScale();
                    for (int i = 0; i < vertices.length; i++) {
                        float[] vertexVector = vertices[i].getCoords();
                        // x and y are scaled by 5% of the scale value and z by the full value.
                        // With scale (2,2,10), the template vertex (1,0,1) becomes (0.1,0,10)
                        // before rotation.
                        vertexVector[0] *= scale[0] * 0.05f;
                        vertexVector[1] *= scale[1] * 0.05f;
                        vertexVector[2] *= scale[2];

                        // The order is scale, then rotate by the solid's matrix, then translate,
                        // so the cylinder is sized along its own axes before being oriented and
                        // placed.
                        float[] newVertex = CAlgebra.matrixVectorMult(
                                solid.getMatrix(), vertexVector);
                        /* apply translation */
                        newVertex[0] += translate[0];
                        newVertex[1] += translate[1];
                        newVertex[2] += translate[2];

                        /* write the vertices */
                        out.write(pbc.convertFloatToBytes(newVertex[0]));
                        bytesWritten += 4;
                        out.write(pbc.convertFloatToBytes(newVertex[1]));
                        out.write(pbc.convertFloatToBytes(newVertex[2]));
                        bytesWritten += 4 + 4;
                    }
                }
            }

            /****************
             * write normals*
             ****************/
            /* write each of the components elements (mesh/solids) */
            for (CHyperObject object : componentElements) {
                // Normals are written in exactly the vertex order above, so normal i belongs to
                // vertex i of the combined list.
                if (object instanceof CHyperMeshCache) {
                    CHyperMeshCache cache = (CHyperMeshCache) object;
                    FloatBuffer normals = cache.getNormals();
                    int numVertices = cache.getNumVertices();
                    if (normals != null) {
                        for (int i = 0; i < numVertices; i++) {
                            /* write the normals */
                            out.write(pbc.convertFloatToBytes(normals.get()));
                            out.write(pbc.convertFloatToBytes(normals.get()));
                            out.write(pbc.convertFloatToBytes(normals.get()));
                        }

                        /* update the number of bytes written */
                        bytesWritten += numVertices * 3 * 4;

                        /* rewind the buffer */
                        normals.rewind();
                    }
                } else if (object instanceof CHyperMesh) {

                    C3DNormal vertexNormals[] = ((CHyperMesh) object)
                            .getVerticesNormals();

                    CHMVertex[] vertices = ((CHyperMesh) object).getVertices();

                    for (int i = 0; i < vertices.length; i++) {
                        C3DNormal normal = null;
                        // Vertices with no entry, whether past the end of the normals array or
                        // null, get the default normal, so a mesh still emits one normal per
                        // vertex.
                        if (i < vertexNormals.length) {
                            normal = vertexNormals[i];
                        }
                        if (normal == null) {
                            /* default normal pointing along z */
                            normal = new C3DNormal(0, 0, 0.f, 0.f, 1.f);
                        }
                        float[] coord = normal.getCoord();
                        /* write the normals */
                        out.write(pbc.convertFloatToBytes(coord[0]));
                        bytesWritten += 4;
                        out.write(pbc.convertFloatToBytes(coord[1]));
                        out.write(pbc.convertFloatToBytes(coord[2]));
                        bytesWritten += 4 + 4;
                    }
                } else if (object instanceof CHyperSolidReuse) {
                    CHyperSolidReuse solid = (CHyperSolidReuse) object;
                    C3DNormal[] vertexNormals = unitCylinder
                            .getVerticesNormals();

                    for (int i = 0; i < vertexNormals.length; i++) {
                        C3DNormal normal = vertexNormals[i];
                        // The z part of each template normal is cleared before rotation and the
                        // result is renormalized. For example, (0.6,0,0.8) becomes (0.6,0,0), and
                        // after an identity rotation it is normalized to (1,0,0).
                        normal.getCoord()[2] = 0.f;
                        float[] normalVector = normal.getCoord();
                        /*
                         * renormalize since the z was set to 0 before
                         * rotating into the solid direction
                         */
                        normalVector = CAlgebra.normalize(CAlgebra
                                .matrixVectorMult(solid.getMatrix(),
                                        normal.getCoord()));
                        /* write the normals */
                        out.write(pbc.convertFloatToBytes(normalVector[0]));
                        bytesWritten += 4;
                        out.write(pbc.convertFloatToBytes(normalVector[1]));
                        out.write(pbc.convertFloatToBytes(normalVector[2]));
                        bytesWritten += 4 + 4;
                    }
                }
            }

            /* write the number of cache subsets */
            int numberOfCacheSubsets = component.getCacheCount();
            // The cache subset count sits between the normals and the index data.
            out.write(pbc.convertIntToBytes(numberOfCacheSubsets));

            /*******************************
             * write now the face indices  *
             *******************************/
            /*
             * write each of the components elements (mesh only) we need to
             * offset the indices
             */
            int offSetVertex = 0;
            for (CHyperObject object : componentElements) {
                if (object instanceof CHyperMeshCache) {
                    CHyperMeshCache cache = (CHyperMeshCache) object;
                    Buffer faceIndices = cache.getFaces();
                    int numFaces = cache.getNumFaces();

                    if (faceIndices != null) {
                        // numFaces counts triangles, and each one consumes three consecutive
                        // indices from the buffer.
                        for (int i = 0; i < numFaces; i++) {
                            if (faceIndices instanceof IntBuffer) {
                                out.write(pbc
                                        .convertIntToBytes(((IntBuffer) faceIndices)
                                                .get() + offSetVertex));
                                out.write(pbc
                                        .convertIntToBytes(((IntBuffer) faceIndices)
                                                .get() + offSetVertex));
                                out.write(pbc
                                        .convertIntToBytes(((IntBuffer) faceIndices)
                                                .get() + offSetVertex));
                            } else if (faceIndices instanceof ShortBuffer) {
                                // Masking with 0xFFFF reads the short as unsigned, so a stored -1
                                // becomes index 65535 before the offset is added.
                                out.write(pbc
                                        .convertIntToBytes((((ShortBuffer) faceIndices)
                                                .get() & 0xFFFF) + offSetVertex));
                                out.write(pbc
                                        .convertIntToBytes((((ShortBuffer) faceIndices)
                                                .get() & 0xFFFF) + offSetVertex));
                                out.write(pbc
                                        .convertIntToBytes((((ShortBuffer) faceIndices)
                                                .get() & 0xFFFF) + offSetVertex));
                            } else {
                                // For a buffer that is neither IntBuffer nor ShortBuffer, nothing
                                // is written or counted for the face.
                                continue;
                            }

                            /* update the number of bytes written */
                            bytesWritten += 3 * 4;
                        }
                    }

                    /* update the vertex offset */
                    offSetVertex += cache.getNumVertices();

                    /* rewind the buffer */
                    if (faceIndices != null) {
                        // Rewinding makes the indices readable again by the LQ pass.
                        faceIndices.rewind();
                    }
                } else if (object instanceof CHyperMesh) {
                    ArrayList<CHMTriangle> cache = ((CHyperMesh) object)
                            .getCache();
                    if (cache != null) {
                        // Each triangle writes the IDs of its three vertices, shifted into the
                        // component's combined vertex numbering.
                        for (CHMTriangle face : cache) {
                            CHMVertex[] vertices = face.getVertices();
                            /* offset the indices by the vertices already written */
                            out.write(pbc.convertIntToBytes(vertices[0]
                                    .getVertexID() + offSetVertex));
                            out.write(pbc.convertIntToBytes(vertices[1]
                                    .getVertexID() + offSetVertex));
                            out.write(pbc.convertIntToBytes(vertices[2]
                                    .getVertexID() + offSetVertex));

                            bytesWritten += 3 * 4;
                        }
                    }

                    /* update the vertex offset */
                    offSetVertex += ((CHyperMesh) object).getVertices().length;
                } else if (object instanceof CHyperSolidReuse) {
                    /* retrieve the cylinder cache */
                    ArrayList<CHMTriangle> caches = unitCylinder.getCache();
                    // Every reused solid emits the same template triangles. Only the offset
                    // differs, so each copy points at its own transformed block of cylinder
                    // vertices.
                    for (CHMTriangle cache : caches) {
                        /* write each of the cache triangles */
                        CHMVertex[] vertices = cache.getVertices();
                        /* offset the indices by the vertices already written */
                        out.write(pbc.convertIntToBytes(vertices[0]
                                .getVertexID() + offSetVertex));
                        out.write(pbc.convertIntToBytes(vertices[1]
                                .getVertexID() + offSetVertex));
                        out.write(pbc.convertIntToBytes(vertices[2]
                                .getVertexID() + offSetVertex));

                        bytesWritten += 3 * 4;
                    }
                    /* update the vertex offset */
                    offSetVertex += unitCylinder.getVertices().length;
                }
            }

            return bytesWritten;
        } catch (Exception err) {
            // Any failure inside the component block is rethrown with the HYPER CACHE COMPONENT
            // message and the original exception attached.
            CNativeFileException fileErr = new CNativeFileException();
            fileErr.setPreviousException(err);
            fileErr.setMessage(CI18n
                    .getString("Unable to write \"HYPER CACHE COMPONENT\" object on the ouput file."));
            throw fileErr;
        }
    }
}
