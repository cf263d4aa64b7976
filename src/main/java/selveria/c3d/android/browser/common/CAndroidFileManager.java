package selveria.c3d.android.browser.common;

import java.io.File;
import java.util.ArrayList;
import java.util.Stack;

/**
 * Manages any functionality associated with file traversal or directory updating.
 */
public class CAndroidFileManager {
    /**
     * Reused by every listing. populate_list clears and refills this same instance and returns it,
     * so a caller that keeps the result sees it change on the next listing.
     */
    private ArrayList<String> mDirContent = new ArrayList<String>();
    /**
     * Index 0 is always the root marker "/". Every later element is one path segment with its
     * leading slash, and getCurrentDir joins the elements from index 1.
     */
    private Stack<String> mPathStack = new Stack<String>();
    @SuppressWarnings("unused")
    private static final String TAG = "CAndroidFileManager";

    /**
     * Sets the current directory to the given home path, creating it if needed.
     * @return an ArrayList of strings determining all of the files and folders in the home directory
     */
    public ArrayList<String> setHomeDir(String home_path) {
        // Created first so the listing below can read it. A failed mkdirs is not reported here; it
        // shows up as the placeholder entry from populate_list.
        new File(home_path).mkdirs();
        mPathStack.clear();
        mPathStack.push("/");
        String delims = "/";

        // Splits the path into one stack element per segment. For "/mnt/sdcard/c3dDirectory" the
        // stack becomes "/", "/mnt", "/sdcard", "/c3dDirectory". A trailing slash leaves an empty
        // last segment, which is pushed as "/".
        while (home_path.indexOf(delims) != -1) {
            if (home_path.indexOf(delims) == 0) {
                home_path = home_path.substring(1);
            } else {

                String sub_path = home_path.substring(0, home_path.indexOf(delims));
                mPathStack.push("/" + sub_path);
                home_path = home_path.substring(home_path.indexOf(delims));
            }
        }
        mPathStack.push("/" + home_path);
        return populate_list();
    }

    /**
     * Returns the current directory in the form of a string.
     * @return the path of the current directory
     */
    public String getCurrentDir() {
        String dir_string = "";
        // Only the root marker is left, so the path is just "/". An empty stack yields "".
        if (mPathStack.size() == 1) {
            return "/";
        }
        for (int i = 1; i < mPathStack.size(); i++) {
            dir_string += mPathStack.get(i);
        }
        return dir_string;
    }

    /**
     * Returns the top directory in the directory stack.
     * @return the top directory of the stack
     */
    public String getLastDir() {
        // Throws EmptyStackException on an empty stack. setHomeDir and getPreviousDir always leave
        // at least the root marker.
        return mPathStack.peek();
    }

    /**
     * Moves up one directory, unless already at the root.
     * @return an ArrayList<String> of the entries in the resulting directory
     */
    public ArrayList<String> getPreviousDir() {
        int current_size = mPathStack.size();
        // Never pops the root marker; at the root this simply lists "/" again.
        if (current_size >= 2) {
            mPathStack.pop();
        } else if (current_size == 0) {
            mPathStack.push("/");
        }
        return populate_list();
    }

    /**
     * Populates a list with the names of the readable, visible .c3dm files and folders in the
     * current directory.
     * @return an ArrayList<String> of entry names
     */
    @SuppressWarnings("static-access")
    private ArrayList<String> populate_list() {
        if (!mDirContent.isEmpty()) {
            mDirContent.clear();
        }
        String ext = "c3dm";
        File f = new File(getCurrentDir());

        // A missing or unreadable directory yields a single placeholder entry. listFiles returning
        // null yields an empty list instead.
        if (f.exists() && f.canRead()) {
            File[] contents = f.listFiles();
            int contentSize;

            // Names are added from this array at the same index as the matching File in contents.
            String[] display_content = f.list();

            if (contents != null) {
                contentSize = contents.length;

                for (int i = 0; i < contentSize; i++) {
                    if (contents[i].isFile() && (contents[i].canRead())
                            && (!contents[i].isHidden())) {
                        String path = contents[i].getName();

                        // Extension test: "part.C3DM" gives "C3DM", which matches ignoring case. A
                        // name with no dot is compared whole, because lastIndexOf returns -1 and
                        // substring(0) keeps everything.
                        if (path.substring(path.lastIndexOf(".") + 1).equalsIgnoreCase(ext)) {
                            mDirContent.add(display_content[i]);
                        }
                    } else {
                        if (contents[i].isDirectory() && (contents[i].canRead())
                                && (!contents[i].isHidden())) {
                            // Folders with "transactions" anywhere in the name are not listed.
                            if (!contents[i].getName().contains("transactions")) {
                                mDirContent.add(display_content[i]);
                            }
                        }
                    }
                }
            }
        } else {
            // if the path isn't right, instead of crashing the client will display
            // "Emtpy" in the homepage
            mDirContent.add("Emtpy");
        }
        return mDirContent;
    }

    /**
     * Searches the given directory for files and folders whose names contain the query.
     * @param directory directory to start searching from
     * @param query text to look for in names, case-insensitive
     * @return the paths of all matches
     */
    public ArrayList<String> searchInDirectory(String directory, String query) {
        ArrayList<String> list = new ArrayList<String>();
        search_file(directory, query, list);
        return list;
    }

    private void search_file(String directory, String query, ArrayList<String> foundFiles) {
        File curDirectory = new File(directory);
        String[] dirContent = curDirectory.list();

        // list() returns null when the path is not a directory or cannot be read, and then nothing
        // is added.
        if (dirContent != null) {
            if (curDirectory.canRead()) {
                int contentSize = dirContent.length;
                for (int i = 0; i < contentSize; i++) {
                    File f = new File(directory + "/" + dirContent[i]);
                    String fName = f.getName();

                    // An empty query matches every name, since contains("") is true.
                    if (f.isFile() && (fName.toLowerCase().contains(query.toLowerCase()))) {
                        // just add the actual path to the display and to the results list
                        foundFiles.add(f.getPath());
                    } else {
                        if (f.isDirectory()) {
                            // A matching folder is added and not searched further. Only readable
                            // folders that do not match are descended into.
                            if (fName.toLowerCase().contains(query.toLowerCase())) {
                                foundFiles.add(f.getPath());
                            } else {
                                if (f.canRead()) {
                                    // Subfolders of the root itself are never searched.
                                    if (!directory.equals("/")) {
                                        search_file(f.getAbsolutePath(), query, foundFiles);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * With isSearch, dir_name is a full path and setHomeDir rebuilds the whole stack. Otherwise
     * dir_name is one entry of the current directory and is pushed as a segment, unless it equals
     * the top element.
     */
    public ArrayList<String> getNextDir(String dir_name, boolean isSearch) {
        if ((!mPathStack.isEmpty()) && (!dir_name.equals(mPathStack.peek())) && (!isSearch)) {
            mPathStack.push("/" + dir_name);
        } else {
            if (isSearch) {
                return setHomeDir(dir_name);
            }
        }
        return populate_list();
    }
}
