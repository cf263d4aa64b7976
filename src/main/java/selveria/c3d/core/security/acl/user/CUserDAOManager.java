/*
 * Keeps the user list in an encrypted XML file reached through the resource manager. init reads
 * the reader element for the file name and a parser class; readData then decrypts the file, parses
 * it, builds a CUserIMP for each user element and hands it to every registered handler.
 * commitUsers reloads the stored document, adds the given users, saves and re-encrypts the file,
 * then tells each handler the commit happened. When either the file name or the parser is missing,
 * reading and committing do nothing.
 */
package selveria.c3d.core.security.acl.user;

import selveria.c3d.core.common.utils.encrypter.DesEncrypter;
import selveria.c3d.core.common.utils.xml.CXMLElement;
import selveria.c3d.core.i18n.CI18n;
import selveria.c3d.core.security.acl.exception.CSecurityException;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.common.utils.IParser;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.resource.IFile;
import com.selveria.c3d.core.resource.IResourceManager;
import com.selveria.c3d.core.resource.config.CReaderObject;
import com.selveria.c3d.core.security.acl.user.CUser;
import com.selveria.c3d.core.security.acl.user.IUserDAOHandler;
import com.selveria.c3d.core.security.acl.user.IUserDAOManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Iterator;

public class CUserDAOManager extends CAppObject implements IUserDAOManager {

	/**
	 * Handlers receive reset, load and committed calls in list order, and a handler added twice is
	 * called twice.
	 */
	protected ArrayList<IUserDAOHandler> handlers = new ArrayList<IUserDAOHandler>();

	private String fileName = null;

	private IContextObject resourceManager;
	private IParser userParser;
	/**
	 * One encrypter instance decrypts on read and encrypts on write, so both directions always use
	 * the same key.
	 */
	private DesEncrypter encrypter;

	public CUserDAOManager() {
		super();
		encrypter = new DesEncrypter("DES_KEY_PLACEHOLDER_0000");
	}

	public void init() throws Exception {
		super.init();
		this.resourceManager = getContextObject("RESOURCE_MANAGER");

		// The resource manager is required before any configuration is read, because all file
		// access goes through it.
		if (resourceManager == null) {
			CObjectMissingException ex = new CObjectMissingException();
			ex.setObjectName("Resource Manager");
			throw ex;
		}

		CReaderObject currentReader = getCurrentReaderObject();
		CReaderObject reader = currentReader
				.getElementByPath("reader");

		if (reader != null) {
			fileName = reader.getAttribute("filename");
			String className = reader.getAttribute("classname");
			// Without a class name the method returns before readData and leaves userParser null,
			// so later reads and commits are skipped.
			if (className == null)
				return;
			userParser = (IParser) ((IResourceManager) resourceManager
					.getObject()).loadClass(className);
		}

		if (fileName == null)
			return;

		// Runs only when a file name is configured; a parse error, a stored user rejected by
		// validation or a non-numeric role makes init itself throw.
		readData();
	}

	/**
	 * Handlers are reset before the reread so they see a fresh load sequence; any failure becomes
	 * a CSecurityException with the cause attached.
	 */
	public void resetUsers() throws CSecurityException {
		try {
			reset();
			readData();
		} catch (Exception e) {
			CSecurityException ex = new CSecurityException();
			ex.setPreviousException(e);
			ex.setMessage(CI18n.getString("Error Resetting Users"));
			throw ex;
		}

	}

	/**
	 * Empty root document used when the file is absent or cannot be parsed; its root name matches
	 * USERS.
	 */
	private final String initialDocumentString = "<users>\n</users>";
	
	/**
	 * Does nothing without both a parser and a file name. A null or empty array skips adding nodes
	 * but still saves the file and notifies handlers.
	 */
	public void commitUsers(CUser users[]) throws CSecurityException {
		if (userParser == null || fileName == null)
			return;

		try {

			IFile file = ((IResourceManager) resourceManager
					.getObject()).getFile(fileName);
			String contents ;
			// Same decrypt path as readData; a missing file starts from the empty document
			// instead.
			if (file != null && file.exists()) {
				InputStream in = ((IResourceManager) resourceManager
						.getObject()).getInputStream(file);
				String encryptedText = readInputStreamAsString(in);
				contents = encrypter.decrypt(encryptedText);
			} else {
				contents = initialDocumentString;
			}

			try {
				userParser.reset();
				userParser.setRootName(USERS);
				InputStream in = new ByteArrayInputStream(contents.getBytes());
				userParser.load(in, null);
			} catch (Exception ee) {
				// Fall back to an empty document if the stored one cannot be parsed
				userParser.reset();
				userParser.setRootName(USERS);
				InputStream in = new ByteArrayInputStream(
						initialDocumentString.getBytes());
				userParser.load(in, null);
			}

			CXMLElement rootNode = userParser.getRootElement();
			if (users != null && users.length > 0) {
				addUserNode(rootNode, users);
			}

			saveFile(fileName);
			// Handlers hear committed only after the save has finished; a failed save skips them
			// and is reported as CSecurityException.
			for (IUserDAOHandler handler : handlers) {
				handler.committed();
			}
		} catch (Exception e) {
			CSecurityException ex = new CSecurityException();
			ex.setPreviousException(e);
			ex.setMessage(CI18n.getString("Error Saving Users List"));
			throw ex;
		}
	}

	private final String USERS = "users";
	private final String USER = "user";
	private final String LOGIN = "login";
	private final String FIRST_NAME = "firstname";
	private final String LAST_NAME = "lastname";
	private final String PASSWORD = "password";
	private final String BADGE = "badge";
	private final String EMAIL = "email";
	private final String PREFIX = "prefix";
	private final String INITIAL = "initial";
	private final String DOMAIN = "domain";
	private final String ROLE = "role";
	private final String ID = "id";

	private void addUserNode(CXMLElement rootNode, CUser[] users) {

		ArrayList<CXMLElement> nodes = new ArrayList<CXMLElement>();
		for (CUser user : users) {
			CXMLElement newNode = new CXMLElement(USER);
			addUserProperties(user, newNode);
			nodes.add(newNode);
		}

		rootNode.addNode(USER, nodes, true);

	}

	private void addUserProperties(CUser user, CXMLElement newNode) {

		addStringProperty(newNode, ID, user.getID());
		addStringProperty(newNode, FIRST_NAME, user.getFirstName());
		addStringProperty(newNode, LAST_NAME, user.getLastName());
		addStringProperty(newNode, LOGIN, user.getLogin());
		addStringProperty(newNode, PASSWORD, user.getPassword());
		addStringProperty(newNode, BADGE, user.getBadge());
		addStringProperty(newNode, EMAIL, user.getEmail());

		addStringProperty(newNode, PREFIX, user.getPrefix());
		addStringProperty(newNode, INITIAL, user.getMiddleInitial());
		addStringProperty(newNode, DOMAIN, user.getDomain());
		// Role is stored as decimal text, e.g. 3 becomes "3", which readData turns back into an
		// int with Integer.parseInt.
		addStringProperty(newNode, ROLE, user.getRole() + "");

	}

	/**
	 * Each property becomes a child element named after the token, with the value as its text.
	 */
	private void addStringProperty(CXMLElement newNode, String name,
			String value) {
		CXMLElement xmlElement = new CXMLElement();
		xmlElement.setReaderText(value);
		xmlElement.setIsIncludeText(true);
		newNode.addNode(name, xmlElement);
	}

	// Saves the plain document, then rewrites the file in encrypted form
	private void saveFile(String fileName) throws Exception {
		userParser.save((IResourceManager) resourceManager.getObject(), fileName);
		String plainText = readInputStreamAsString(((IResourceManager) resourceManager
				.getObject()).getInputStream(fileName));
		writeOutputStreamAsString(((IResourceManager) resourceManager
				.getObject()).getOutputStream(fileName),plainText);
		
	}

	public void addDAOManagerHandler(IUserDAOHandler handler) {
		handlers.add(handler);

	}

	public void removeDAOManagerHandler(IUserDAOHandler handler) {
		handlers.remove(handler);
	}

	/**
	 * Calls reset on each handler in registration order; an exception from one stops the rest.
	 */
	protected void reset() throws Exception {
		int count = handlers.size();
		for (int i = 0; i < count; i++) {
			IUserDAOHandler handler = handlers.get(i);
			handler.reset();
		}
	}

	protected void readData() throws Exception {
		if (userParser == null || (fileName == null))
			return;

		try {
			IFile file = ((IResourceManager) resourceManager
					.getObject()).getFile(fileName);
			String contents;
			if (file != null && file.exists()) {
				InputStream s = ((IResourceManager) resourceManager.getObject())
						.getInputStream(file);
				String encryptedText = readInputStreamAsString(s);
				contents = encrypter.decrypt(encryptedText);
			} else {
				contents = initialDocumentString;
			}
			userParser.reset();
			userParser.setRootName(USERS);
			InputStream in = new ByteArrayInputStream(contents.getBytes());
			userParser.load(in, null);
		} catch (Exception e) {
			throw e;
		}

		// Each user element is turned into a CUserIMP through the validating constructor, so one
		// invalid stored record throws and ends the loop, and earlier users have already been
		// delivered to the handlers.
		Iterator<CXMLElement> iter = userParser.getElements(USER);

		while (iter.hasNext()) {
			CXMLElement user = iter.next();

			String id = getElementValue(user, ID);
			String firstName = getElementValue(user, FIRST_NAME);
			String lastName = getElementValue(user, LAST_NAME);
			String login = getElementValue(user, LOGIN);
			String password = getElementValue(user, PASSWORD);
			String badge = getElementValue(user, BADGE);

			String email = getElementValue(user, EMAIL);
			String prefix = getElementValue(user, PREFIX);
			String initial = getElementValue(user, INITIAL);
			String domain = getElementValue(user, DOMAIN);
			String roleStr = getElementValue(user, ROLE);

			// A missing role element yields null here, and parseInt then throws
			// NumberFormatException, aborting the load.
			int role = Integer.parseInt(roleStr);

			CUserIMP currentUser = new CUserIMP(id, login, firstName, lastName,
					password, badge, email, prefix, initial, domain, role);

			for (IUserDAOHandler handler : handlers) {
				handler.load(currentUser);
			}
		}
	}

	/**
	 * Returns null when the user element has no child with that name.
	 */
	private String getElementValue(CXMLElement user, String token) {
		CXMLElement xmlElement = user.getElementByPath(token);
		if (xmlElement == null)
			return null;
		return xmlElement.getReaderText();
	}

	/**
	 * Decodes with the platform default charset, the same one contents.getBytes() uses when the
	 * text is handed to the parser; the reader, and with it the stream, is closed even on error.
	 */
	private String readInputStreamAsString(InputStream in)
			throws java.io.IOException {
		StringBuffer fileData = new StringBuffer(1000);
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		char[] buf = new char[1024];
		int numRead = 0;
		try {
			while ((numRead = reader.read(buf)) != -1) {
				fileData.append(buf, 0, numRead);
			}
		} finally {
			reader.close();
		}
		return fileData.toString();
	}

	private void writeOutputStreamAsString(OutputStream out, String text) 
						throws java.io.IOException{
		// The whole text is encrypted before writing, and closing the writer flushes it and closes
		// the target stream.
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out));
		try {
			writer.write(encrypter.encrypt(text));
		} finally {
			writer.close();
		}
		
	}

}
