package selveria.c3d.android.testdata;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.shadows.ShadowEnvironment;

import jogamp.common.os.android.StaticContext;

import selveria.c3d.android.C3dMainActivity;

import selveria.c3d.graphics.core.cad.csg.common.CSGPointString;
import selveria.c3d.graphics.core.cad.csg.common.CSGVertex;
import selveria.c3d.graphics.core.cad.csg.curve.CSGPolygon;
import selveria.c3d.graphics.core.drawing.CHyperDrawing;
import selveria.c3d.graphics.core.drawing.CHyperShape2D;
import selveria.c3d.graphics.core.hyper.C3DHyperComponent;
import selveria.c3d.graphics.core.hyper.C3DHyperModel;
import selveria.c3d.graphics.core.hyper.CHyperMeshCache;
import selveria.c3d.graphics.nativefile.writer.drawing.C3DNativeMobileDrawingWriter;
import selveria.c3d.graphics.nativefile.writer.geometry.model.C3DNativeMobileModelWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Test .c3dm files, made by code with the project's own parts (no binary is checked in).
 * <p>
 * A .c3dm is a zip that COpenC3DFileActivity extracts and C3DLoadActivity reads:
 * <ul>
 * <li>{@code project.info}: key=value lines (CNativeFileHelper.readC3dmFileProperties);</li>
 * <li>{@code Model_<name>.c3dc} (a model), written by C3DNativeMobileModelWriter, or
 * {@code Drawing_<name>.c3dd} (a drawing), written by C3DNativeMobileDrawingWriter;</li>
 * <li>{@code sqlitedb/server/project/project.db}: the SQLite project database at the place
 * CDBAdapterSQLite resolves it (server "server", catalog "project", as C3DLoadActivity connects);</li>
 * <li>{@code Documents/<file>}: the project documents listed on the main screen.</li>
 * </ul>
 * {@link #model} and {@link #drawing} give the standard files described below; {@link Builder}
 * lets a test add its own tables, rows, properties and documents ({@link Builder#sql}). The
 * database is written with Android's SQLite, so the builder runs under Robolectric; a test that
 * opens the files through the app calls {@link #onDevice} first.
 * <p>
 * The standard model "Office": classes Building, Floor, Room and Component; relations
 * Building B1 → Floor F1 → Room R1, R2; Model Office → Component 1, 2 (two boxes); Room Rn →
 * Component n. Root class: Building. Table "Room" (id, name, area) holds R1 "Kitchen" and R2
 * "Office", and project_class_relations links class Room to it by "id". Loadable instance:
 * Model Office. project.info: {@link #MODEL_INFO}. Document: Documents/Plan.pdf. Every file also
 * has an empty project_visual_properties and project_c3d_relation.
 * <p>
 * The standard drawing "Plan": classes Floor and Component; one square shape (id 1); relations
 * Drawing Plan → Shape2d 1 and Floor F1 → Shape2d 1. Root class: Floor. Loadable instance: Drawing Plan.
 */
public final class CTestModels {

	/** project.info of the standard model, in file order. */
	public static final Map<String, String> MODEL_INFO = new LinkedHashMap<String, String>();
	static {
		MODEL_INFO.put("project.name", "Tower");
		MODEL_INFO.put("project.id", "7");
		MODEL_INFO.put("file.name", "Office.c3dm");
		MODEL_INFO.put("file.id", "42");
		MODEL_INFO.put("file.version", "3");
		MODEL_INFO.put("author.name", "Ann Author");
		MODEL_INFO.put("user.role", "OWNER");
		MODEL_INFO.put("user.name", "ann@example.com");
		MODEL_INFO.put("file.description", "Office floor");
		MODEL_INFO.put("file.date", "Mon Mar 02 10:15:00 UTC 2026");
	}

	/** The PDF every standard file carries under Documents/. */
	public static final String DOCUMENT = "Plan.pdf";

	private static File sdcard;

	private CTestModels() {
	}

	/**
	 * Makes the test run as on the device: external storage ("/sdcard") is one folder for the
	 * whole run, emptied here, because the app keeps paths under it in static fields as a process
	 * does (the main screen's documents folder is set again here: a test before may have loaded
	 * the class on another folder); and os.arch names an Arm CPU, the devices the engine's mobile
	 * file readers are chosen for (CSystemChecker). The engine booted is dropped too (StaticContext,
	 * as a new process has none), so that the main screen boots it again for this arch, whichever
	 * test ran before. Returns the previous os.arch, for the test to put back.
	 */
	public static String onDevice() {
		try {
			if (sdcard == null)
				sdcard = Files.createTempDirectory("sdcard").toFile();
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
		for (File f : sdcard.listFiles())
			delete(f);
		ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
		C3dMainActivity.documentsPath = sdcard.getPath() + "/c3dDirectory/Documents";
		StaticContext.clear();
		return System.setProperty("os.arch", "aarch64");
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				delete(child);
		file.delete();
	}

	/** Writes the standard model into dir as name + ".c3dm". */
	public static File model(File dir, String name) throws Exception {
		return new Builder(name, false).info(MODEL_INFO).write(dir);
	}

	/** Writes the standard drawing into dir as name + ".c3dm". */
	public static File drawing(File dir, String name) throws Exception {
		return new Builder(name, true).info(MODEL_INFO).write(dir);
	}

	/** A damaged file: a .c3dm that is not a zip. */
	public static File notAZip(File dir, String name) throws Exception {
		File file = new File(dir, name + ".c3dm");
		dir.mkdirs();
		Files.write(file.toPath(), "not a zip".getBytes(StandardCharsets.US_ASCII));
		return file;
	}

	/** A damaged file: a zip with the standard model's geometry and project.info but no database. */
	public static File withoutDatabase(File dir, String name) throws Exception {
		return new Builder(name, false).info(MODEL_INFO).database(false).write(dir);
	}

	/**
	 * Builds one .c3dm. The standard tables and rows are always written (unless database(false));
	 * sql() adds statements run on the project database after them.
	 */
	public static class Builder {
		private final String name;
		private final boolean drawing;
		private final Map<String, String> info = new LinkedHashMap<String, String>();
		private final Map<String, byte[]> documents = new LinkedHashMap<String, byte[]>();
		private final List<Object[]> statements = new ArrayList<Object[]>();
		private boolean database = true;
		private int shapes = 1;

		public Builder(String name, boolean drawing) {
			this.name = name;
			this.drawing = drawing;
			documents.put(DOCUMENT, pdf("Plan of " + name));
		}

		public Builder info(Map<String, String> properties) {
			info.putAll(properties);
			return this;
		}

		public Builder document(String fileName, byte[] content) {
			documents.put(fileName, content);
			return this;
		}

		public Builder database(boolean present) {
			database = present;
			return this;
		}

		/** The number of squares a drawing holds (shapes 1 to count); 1 by default. */
		public Builder shapes(int count) {
			shapes = count;
			return this;
		}

		/** One SQL statement on the project database, its values bound as parameters. */
		public Builder sql(String statement, Object... args) {
			statements.add(new Object[] { statement, args });
			return this;
		}

		public File write(File dir) throws Exception {
			dir.mkdirs();
			File file = new File(dir, name + ".c3dm");
			ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
			try {
				if (!info.isEmpty()) {
					StringBuilder text = new StringBuilder();
					for (Map.Entry<String, String> e : info.entrySet())
						text.append(e.getKey()).append('=').append(e.getValue()).append('\n');
					entry(zip, "project.info", text.toString().getBytes(StandardCharsets.UTF_8));
				}
				if (drawing)
					entry(zip, "Drawing_" + name + ".c3dd", drawingGeometry("Drawing_" + name, shapes));
				else
					entry(zip, "Model_" + name + ".c3dc", modelGeometry("Model_" + name));
				if (database)
					entry(zip, "sqlitedb/server/project/project.db", projectDatabase(dir));
				for (Map.Entry<String, byte[]> e : documents.entrySet())
					entry(zip, "Documents/" + e.getKey(), e.getValue());
			} finally {
				zip.close();
			}
			return file;
		}

		private byte[] projectDatabase(File dir) throws Exception {
			File dbFile = File.createTempFile("project", ".db", dir);
			dbFile.delete();
			SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
			try {
				// project_classes is read by C3DLoadActivity; project_relations and
				// project_visual_properties have the columns CProjectKernel gives them.
				db.execSQL("CREATE TABLE project_classes (id VARCHAR(200), name VARCHAR(200), description VARCHAR(200), timeline_id VARCHAR(100))");
				db.execSQL("CREATE TABLE project_relations (class VARCHAR(200) NOT NULL, component VARCHAR(200) NOT NULL, "
						+ "relationname VARCHAR(150) NOT NULL DEFAULT 'has_a', relatedclass VARCHAR(200) NOT NULL, "
						+ "relatedcomponent VARCHAR(200) NOT NULL, timeline_id VARCHAR(100) NOT NULL DEFAULT '')");
				// project_class_relations (read by position in CAndroidClassRelationManager): a class
				// and its own table ("table"), or a class and a class whose tables it shares ("relates").
				db.execSQL("CREATE TABLE project_class_relations (class VARCHAR(200), linkage VARCHAR(50), linkedelement VARCHAR(200), keyid VARCHAR(200))");
				// project_c3d_relation (read by position): source class, source key, destination
				// class, destination key, relation name, table.
				db.execSQL("CREATE TABLE project_c3d_relation (class_src VARCHAR(200), key_src VARCHAR(200), class_dest VARCHAR(200), "
						+ "key_dest VARCHAR(200), relation_name VARCHAR(200), table_name VARCHAR(200))");
				db.execSQL("CREATE TABLE project_visual_properties (class VARCHAR(200) NOT NULL, component VARCHAR(200) NOT NULL, "
						+ "color INTEGER, visible BIT, transparent BIT, timeline_id VARCHAR(100) NOT NULL DEFAULT '')");
				// The loadable instances, with the columns CProjectKernel gives them.
				String loadables = drawing ? "project_drawing_loadable_instances" : "project_loadable_instances";
				db.execSQL("CREATE TABLE " + loadables + " (class VARCHAR(150) NOT NULL, component VARCHAR(150) NOT NULL, timeline_id VARCHAR(100) NOT NULL DEFAULT '')");
				insert(db, loadables, "class", drawing ? "Drawing" : "Model", "component", name);
				if (drawing) {
					// Shape2d is the engine's own class; Component is the level that drawings
					// are computed from (CSceneHelper.computeLevels)
					for (String c : new String[] { "Floor", "Component" })
						insert(db, "project_classes", "id", c, "name", c, "description", c);
					insert(db, "project_relations", "class", "Drawing", "component", name, "relatedclass", "Shape2d", "relatedcomponent", "1");
					insert(db, "project_relations", "class", "Floor", "component", "F1", "relatedclass", "Shape2d", "relatedcomponent", "1");
				} else {
					for (String c : new String[] { "Building", "Floor", "Room", "Component" })
						insert(db, "project_classes", "id", c, "name", c, "description", c);
					insert(db, "project_relations", "class", "Building", "component", "B1", "relatedclass", "Floor", "relatedcomponent", "F1");
					for (int i = 1; i <= 2; i++) {
						insert(db, "project_relations", "class", "Floor", "component", "F1", "relatedclass", "Room", "relatedcomponent", "R" + i);
						insert(db, "project_relations", "class", "Room", "component", "R" + i, "relatedclass", "Component", "relatedcomponent", "" + i);
						insert(db, "project_relations", "class", "Model", "component", name, "relatedclass", "Component", "relatedcomponent", "" + i);
					}
					db.execSQL("CREATE TABLE Room (id VARCHAR(200), name VARCHAR(200), area DOUBLE)");
					insert(db, "project_class_relations", "class", "Room", "linkage", "table", "linkedelement", "Room", "keyid", "id");
					insert(db, "Room", "id", "R1", "name", "Kitchen", "area", 12.5);
					insert(db, "Room", "id", "R2", "name", "Office", "area", 20.0);
				}
				for (Object[] s : statements)
					db.execSQL((String) s[0], (Object[]) s[1]);
			} finally {
				db.close();
			}
			byte[] bytes = Files.readAllBytes(dbFile.toPath());
			dbFile.delete();
			new File(dbFile.getPath() + "-journal").delete();
			return bytes;
		}
	}

	private static void insert(SQLiteDatabase db, String table, Object... pairs) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < pairs.length; i += 2) {
			Object v = pairs[i + 1];
			if (v instanceof Double)
				values.put((String) pairs[i], (Double) v);
			else
				values.put((String) pairs[i], (String) v);
		}
		db.insertOrThrow(table, null, values);
	}

	private static void entry(ZipOutputStream zip, String name, byte[] content) throws Exception {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(content);
		zip.closeEntry();
	}

	/** Two unit boxes, components 1 and 2, side by side along x. */
	static byte[] modelGeometry(String modelName) throws Exception {
		C3DHyperModel model = new C3DHyperModel(modelName, 2);
		for (int id = 1; id <= 2; id++) {
			float x = 2 * (id - 1);
			C3DHyperComponent component = new C3DHyperComponent(id, 1);
			component.setBoundingBox(x, 0, 0, x + 1, 1, 1);
			CHyperMeshCache box = new CHyperMeshCache(0, 12);
			box.setBox(component.getBoundingBox());
			FloatBuffer vertices = box.createVertexBuffer(8);
			FloatBuffer normals = box.createNormalBuffer(8);
			for (int v = 0; v < 8; v++) {
				float[] p = { x + (v & 1), (v >> 1) & 1, (v >> 2) & 1 };
				vertices.put(p);
				normals.put(new float[] { p[0] - x - 0.5f, p[1] - 0.5f, p[2] - 0.5f });
			}
			vertices.rewind();
			normals.rewind();
			ShortBuffer faces = (ShortBuffer) box.createMobileFaceBuffer(12);
			faces.put(new short[] { 0, 2, 1, 1, 2, 3, 4, 5, 6, 5, 7, 6, 0, 1, 4, 1, 5, 4,
					2, 6, 3, 3, 6, 7, 0, 4, 2, 2, 4, 6, 1, 3, 5, 3, 7, 5 });
			faces.rewind();
			component.addElement(box);
			model.placeComponent(component, null, null, 0, 0);
			model.addComponent(component);
		}
		model.addLayer("Default");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new C3DNativeMobileModelWriter(null).writeHyperModel(model, null, out);
		return out.toByteArray();
	}

	/** Closed squares, shapes 1 to count, side by side along x. */
	static byte[] drawingGeometry(String drawingName, int count) throws Exception {
		CHyperDrawing drawing = new CHyperDrawing(drawingName, 1);
		for (int id = 1; id <= count; id++) {
			float x = 5 * (id - 1);
			CHyperShape2D shape = new CHyperShape2D(id);
			CSGVertex[] corners = { new CSGVertex(x, 0, 0), new CSGVertex(x + 4, 0, 0), new CSGVertex(x + 4, 3, 0), new CSGVertex(x, 3, 0) };
			shape.addCurve(new CSGPolygon(new CSGPointString(corners)));
			shape.setBoundingBox(x, 0, x + 4, 3);
			drawing.addShape(shape);
		}
		drawing.addLayer("Default");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new C3DNativeMobileDrawingWriter().writeHyperDrawing(drawing, 0, null, out);
		return out.toByteArray();
	}

	/** A one-page PDF showing the given line. */
	static byte[] pdf(String line) {
		String stream = "BT /F1 12 Tf 20 50 Td (" + line + ") Tj ET";
		String[] objects = { "<< /Type /Catalog /Pages 2 0 R >>",
				"<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 100] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
				"<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream",
				"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>" };
		StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
		int[] offsets = new int[objects.length];
		for (int i = 0; i < objects.length; i++) {
			offsets[i] = pdf.length();
			pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
		}
		int xref = pdf.length();
		pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
		for (int offset : offsets)
			pdf.append(String.format("%010d 00000 n \n", offset));
		pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
				.append(xref).append("\n%%EOF\n");
		return pdf.toString().getBytes(StandardCharsets.US_ASCII);
	}
}
