/*
 * Holds the app's English interface texts in a static map filled once when the class loads; get
 * looks one up by key and returns null for a key that isn't there. Some texts are fragments that
 * callers join with a name, as the tests show. A file name goes before the replace question. It
 * goes after the delete question, which then gets a question mark.
 */
package com.ralvefen.sdfileexplorer;

import java.util.HashMap;

public class Words {
	private static final HashMap<String, String> words = new HashMap<String, String>();
	static {
		words.put("exits.youwantreplace", "exists. Do you want to replace it?");
		words.put("directorymoved", "Folder moved");
		words.put("filemoved", "File moved");
		words.put("cancel", "Cancel");
		words.put("copying", "Copying");
		words.put("filecopied", "File copied");
		words.put("extracting", "Extracting");
		words.put("compressing", "Compressing");
		words.put("fileextracted", "File extracted");
		words.put("favorites", "Favorites");
		words.put("createanewfolder", "Create a new folder");
		words.put("entername", "Enter the name");
		words.put("enterafoldername", "Enter a folder name");
		words.put("deletefromfavorites", "Delete from favorites");
		words.put("details", "Details");
		words.put("cut", "Cut");
		words.put("copy", "Copy");
		words.put("delete", "Delete");
		words.put("rename", "Rename");
		words.put("addtofavorites", "Add to favorites");
		words.put("extract", "Extract");
		words.put("compress", "Compress");
		words.put("send", "Send");
		words.put("paste", "Paste");
		words.put("areyousuredelete", "Are you sure you want to delete");
		words.put("directorywasdeleted", "The folder was deleted");
		words.put("filewasdeleted", "The file was deleted");
		words.put("directorycouldnotdeleted", "The folder could not be deleted");
		words.put("filecouldnotdeleted", "The file could not be deleted");
		words.put("directorycouldnotmoved", "The folder could not be moved");
		words.put("filecouldnotmoved", "The file could not be moved");
		words.put("filecouldnotopened", "The file could not be opened");
		words.put("error", "Error");
		words.put("renamefile", "Rename");
		words.put("enternewname", "Enter the new name");
		// Labels of the details dialog, each shown as a line such as - Path: followed by the
		// value.
		words.put("content", "Content");
		// Count nouns for the details content, as in 1 file , 1 folder; the plural forms serve
		// other counts.
		words.put("file", "file");
		words.put("files", "files");
		words.put("folder", "folder");
		words.put("folders", "folders");
		words.put("size", "Size");
		words.put("path", "Path");
		words.put("permissions", "Permissions");
		words.put("modified", "Modified");
		// Toasted on the first back press at the top folder; a second press closes the app.
		words.put("pressagainexit", "Press again to exit");
		words.put("newfolder", "New folder");
		words.put("options", "Options");
		words.put("about", "About");
		words.put("privacy", "Privacy Policy");
		words.put("exit", "Exit");
		words.put("youdonthavewritepermissions", "You don't have write permissions in");
		words.put("permissiondenied", "Permission denied");
	}

	public static String get(String key) {
		return words.get(key);
	}
}
