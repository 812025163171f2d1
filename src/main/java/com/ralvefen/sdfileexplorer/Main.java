/*
 * Shows the folders of external storage as a sortable list, with breadcrumb buttons for the
 * current path, and runs file actions chosen from a long-press context menu: move, copy, delete,
 * rename, details, share, favorites, zip and extract. A long press stores the row in fileSelected
 * and itemSelected, and the menu choice sets status together with clipboard, source and
 * destination. Move, copy and extract then wait in a paste mode until the Paste button is pressed
 * in a chosen folder, while compress starts at once. Copying and zip work run in AsyncTasks that
 * read those shared fields and the cancelOperation flag, and when they finish they reset status to
 * NONE and reload the list through showListFiles. Policy acceptance is kept in a SQLite config
 * table and is checked before storage permission is requested, and favorite folders live in a
 * favorites table of the same database.
 */
package com.ralvefen.sdfileexplorer;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class Main extends AppCompatActivity {
	/**
	 * Rows of the list now on screen, in list position order, so a clicked or long-pressed
	 * position indexes straight into it. The code reads each map's path, name, type, size,
	 * modified and extension keys.
	 */
	private LinkedList<HashMap<String, Object>> data;
	private ListView lstFolder;
	private ListFileAdapter listFileAdapter;
	private LinearLayout linearMessage, linearLocation, linearPaste, linearFavorites;
	private SharedPreferences preference;
	private TextView txtMessage;
	private Button btnPaste, btnCancel;
	/**
	 * Row last long-pressed. The context menu, its actions and the paste toasts all read it, so it
	 * must be set before any of them run.
	 */
	private HashMap<String, Object> fileSelected;

	/**
	 * Values of status. CUT, COPY and DECOMPRESS are paste modes waiting for a target folder,
	 * COMPRESS marks a running zip task, and FAVORITES means the favorites list is shown instead
	 * of a folder.
	 */
	static final int NONE = 0;
	static final int CUT = 3;
	static final int COPY = 4;
	static final int FAVORITES = 5;
	static final int COMPRESS = 6;
	static final int DECOMPRESS = 7;
	/**
	 * Multiplier applied to the name, size and modified comparators, so -1 flips their sign and
	 * reverses the sort.
	 */
	static final int ASCENDING = 1;
	static final int DESCENDING = -1;
	
	/**
	 * Created in init and chosen in showListFiles from the opt_sort preference. Each compares the
	 * row maps built for data.
	 */
	Comparator<HashMap<String, Object>> comparatorName, 
													comparatorType, 
													comparatorSize, 
													comparatorModified;
	
	private int status = NONE;
	private int itemSelected = -1;
	/**
	 * Set by the Cancel button of a progress dialog on the UI thread and polled by the copy,
	 * compress and unzip loops between buffers.
	 */
	private Boolean cancelOperation = false;
	/**
	 * Absolute path of the item being moved, copied or extracted. Leaving paste mode also returns
	 * to its parent folder.
	 */
	private String clipboard = "";
	private String pathCurrent = "";
	/**
	 * List position that the next showListFiles scrolls to. That call then resets it to 0.
	 */
	private int index = 0;
	/**
	 * Set by a first back press at the top level, so that a second one finishes the activity. Any
	 * step up a folder clears it again.
	 */
	private boolean exit = false;
	private String slash = File.separator;
	/**
	 * Default used for opt_uptoroot whenever the preference is read.
	 */
	private boolean defaultRoot = true;
	/**
	 * Scroll position saved when paste mode starts, so the Cancel button can restore it.
	 */
	private int indexprevious = 0;
	/**
	 * Both menu items stay null until onCreateOptionsMenu runs, which is why showListFiles checks
	 * them first.
	 */
	private MenuItem  meiFavorites = null;
	private MenuItem meiNewFolder = null;
	private ListFile listFile;
	/**
	 * Input and output paths for the copy and zip tasks. They are set before execute and read on
	 * the background thread.
	 */
	private String source, destination;
	private int order;
	private String sortfiles, orderfiles;
	private boolean showhiddenfiles, uptoroot;
	/**
	 * Whether the privacy policy has been accepted. It is loaded from the config table in
	 * policy().
	 */
	private boolean policy = false;
	final int REQUESTCODE_STORAGE_PERMISSION = 100;
	private boolean storagePermitted = false;
	/**
	 * Breadcrumb map from key 1..n, in path order, to each crumb's path, rebuilt on every
	 * makeButtons call. onBack removes its highest key to step up one folder.
	 */
	private HashMap<Integer, String> folders;
	private String DB_NAME = "sdfileexplorer";         
	private int DB_VERSION = 1;
	/**
	 * Selects the alternate ad unit and adds a marker to the version text of the about dialog.
	 */
	private boolean TEST = false;
	private String adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be inflated before init, because init looks up its views and lists the
		// first folder.
		setContentView(R.layout.activity_main);
		
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		
		init();
	}
	
	/** S T A R T **/
	public void init() {
		
		// Wires the views, the cached options, the comparators and the list listeners, then checks
		// the policy, loads the ad banner and lists the storage root. The paste bar and the
		// message bar start hidden until a paste mode or a listing error shows them.
		linearPaste = findViewById(R.id.linearPaste);
		linearPaste.setVisibility(View.GONE);

		linearLocation = findViewById(R.id.linearLocation);
		linearFavorites = findViewById(R.id.linearFavorites);
		linearMessage = findViewById(R.id.linearMessage);
		txtMessage = findViewById(R.id.txtMessage);
		linearMessage.setVisibility(View.GONE);		

		preference = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// The options are cached here so that onResume can compare them with the stored
		// preferences and reload only after a change.
		showhiddenfiles = preference.getBoolean("opt_showhiddenfiles", false);
		sortfiles = preference.getString("opt_sort", "name");
		orderfiles = preference.getString("opt_order", "ascending");
		uptoroot = preference.getBoolean("opt_uptoroot", defaultRoot);
		if(orderfiles.equals("descending")) {
			order = DESCENDING;
		} else {
			order = ASCENDING;
		}

		// BUTTON  PASTE
		btnPaste = findViewById(R.id.btnPaste);
		// One button serves all paste modes and dispatches on status. CUT renames in place, COPY
		// starts UpdateProgress and DECOMPRESS starts ZipProgress.
		btnPaste.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(status == CUT) {
						final File desde = new File(clipboard);
						// The target keeps the clipboard item's name inside the folder now shown.
						// For example, clipboard "/storage/emulated/0/a/b.txt" pasted in
						// "/storage/emulated/0/x" gives "/storage/emulated/0/x/b.txt".
						final String path = pathCurrent + "/" + clipboard.substring(clipboard.lastIndexOf("/") + 1);
						final File hasta = new File(path);
						
						// When an entry with that name already exists, the user must confirm
						// before Ok tries the same rename onto it.
						if (hasta.exists()) {
							AlertDialog.Builder dialogo = new AlertDialog.Builder(Main.this);
							dialogo.setMessage(clipboard.substring(clipboard.lastIndexOf("/") + 1) + " " + Words.get("exits.youwantreplace"));
							dialogo.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialogo1, int id) {
										// If the rename fails, paste mode and the paste bar stay
										// as they are, so another folder can be tried.
										if (!desde.renameTo(hasta)) {
											Toast.makeText(getApplicationContext(), Words.get(fileSelected.get("type").toString() + "couldnotmoved"), Toast.LENGTH_LONG).show();
											return;
										}
										linearPaste.setVisibility(View.GONE);
										status = NONE;
										// Both the old and the new path are scanned, so the media
										// index drops the first and picks up the second.
										scanMedia(new String[] {clipboard, path});
										showListFiles(pathCurrent);
										Toast.makeText(getApplicationContext(), Words.get(fileSelected.get("type").toString() + "moved") + ": "+hasta.getPath(), Toast.LENGTH_LONG).show();
									}
								});
							dialogo.setNegativeButton(Words.get("cancel"), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialogo1, int id) {
										dialogo1.cancel();
									}
								});
							dialogo.show();
						} else {
							// A move fails across volumes, into a folder without write access or into
							// itself; paste mode then stays so another folder can be chosen.
							if (!desde.renameTo(hasta)) {
								Toast.makeText(getApplicationContext(), Words.get(fileSelected.get("type").toString() + "couldnotmoved"), Toast.LENGTH_LONG).show();
								return;
							}
							linearPaste.setVisibility(View.GONE);
							status = NONE;
							scanMedia(new String[] {clipboard, path});
							showListFiles(pathCurrent);
							Toast.makeText(getApplicationContext(), Words.get(fileSelected.get("type").toString() + "moved") + ": "+hasta.getPath(), Toast.LENGTH_LONG).show();
						}
					}

					if(status == COPY) {

						// The existence check uses the raw path. The task itself gets the same
						// path after cleanPath.
						final File destinationFile = new File(pathCurrent + "/" + clipboard.substring(clipboard.lastIndexOf("/") + 1));
						if (destinationFile.exists()) {
							AlertDialog.Builder dialog = new AlertDialog.Builder(Main.this);
							dialog.setMessage(clipboard.substring(clipboard.lastIndexOf("/") + 1) + " " + Words.get("exits.youwantreplace"));
							dialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog1, int id) {
										// cleanPath collapses the double slash that appears when
										// pathCurrent is "/", turning "//b.txt" into "/b.txt".
										destination =  cleanPath(pathCurrent + "/" + clipboard.substring(clipboard.lastIndexOf("/") + 1));
										new UpdateProgress().execute();
									}
								});
							dialog.setNegativeButton(Words.get("cancel"), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog1, int id) {
										dialog1.cancel();
									}
								});
							dialog.show();
						} else {
							destination =  cleanPath(pathCurrent + "/" + clipboard.substring(clipboard.lastIndexOf("/") + 1));
							new UpdateProgress().execute();
						}
					}

					if(status == DECOMPRESS) {
						// For extraction the destination is the folder itself, and unzip places
						// the entries under it.
						destination = pathCurrent;
						new ZipProgress().execute();
					}

				}
			});

		// BUTTON  CANCEL
		btnCancel = findViewById(R.id.btnCancel);
		btnCancel.setText(Words.get("cancel"));
		btnCancel.setOnClickListener(new View.OnClickListener() {
				// Leaves paste mode, restores the saved scroll position and returns to the folder
				// that holds the clipboard item.
				public void onClick(View v) {
					status = NONE;
					index = indexprevious;
					linearPaste.setVisibility(View.GONE);
					showListFiles(new File(clipboard).getParent());
				}
			});
		
		//------------
		// COMPARATOS
		//------------
		comparatorName = new Comparator<HashMap<String, Object>>() {
            public int compare(HashMap<String, Object> file1, HashMap<String, Object> file2) {
                // The names are lowercased first, so "apple" and "Banana" sort as a, b rather than
                // by code point, where uppercase comes first.
                return file1.get("name").toString().toLowerCase().compareTo(file2.get("name").toString().toLowerCase()) * order;
            }
        };
		
        comparatorSize = new Comparator<HashMap<String, Object>>() {
            public int compare(HashMap<String, Object> file1, HashMap<String, Object> file2) {
                // size and modified hold Long values. A row without them would fail the cast.
                return ((Long)file1.get("size")).compareTo(((Long)file2.get("size"))) * order;
            }
        };
		
        comparatorModified = new Comparator<HashMap<String, Object>>() {
            public int compare(HashMap<String, Object> file1, HashMap<String, Object> file2) {
                return ((Long)file1.get("modified")).compareTo(((Long)file2.get("modified"))) * order;
            }
        };
		
		comparatorType = new Comparator<HashMap<String, Object>>() {
            // This comparator ignores order and is applied last. Because Collections.sort is
            // stable, rows are grouped by type and keep the earlier sort inside each group. With
            // "directory" and "file", folders come first.
            public int compare(HashMap<String, Object> file1, HashMap<String, Object> file2) {
                return file1.get("type").toString().compareTo(file2.get("type").toString());
            }
        };
		
		//------------------------------
		// Click en el listado de files
		//------------------------------
		lstFolder = findViewById(R.id.lstFolder);
		lstFolder.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
					// A folder row navigates into it, and any other row is offered to an app that
					// can view its MIME type.
					HashMap<String, Object> selected = data.get(pos);

					if(selected.get("type").equals("directory")) {
						showListFiles(selected.get("path").toString());
					} else {
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							File file = new File(selected.get("path").toString());
							String type = getMimeType(file);
							// Read permission must be granted because on newer systems getUri
							// returns a FileProvider content URI. If no app can open it, the toast
							// is shown.
							intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							intent.setDataAndType(getUri(file), type);
							startActivity(intent);
						} catch (Exception e) {
							Toast.makeText(getApplicationContext(), Words.get("filecouldnotopened"), Toast.LENGTH_SHORT).show();
						}
					}
				}
			});
		//-----------------------------
		
		lstFolder.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
				public boolean onItemLongClick (AdapterView<?> parent, View view, int pos, long id) {
					
					// In paste modes the long press is consumed by returning true, so no context
					// menu opens and the stored selection is not replaced.
					if (status == CUT || status == COPY || status == DECOMPRESS) {
						return true;
					}
					// Returning false lets the context menu registered below open. Storing the row
					// first is required, because onCreateContextMenu reads fileSelected.
					itemSelected = pos;
					fileSelected = data.get(pos);
					return false;
				}
			});
		
		registerForContextMenu(lstFolder);

		// May show the policy dialog and request storage permission. Both are asynchronous, so the
		// listing below can run before permission is granted.
		policy();

		// ANUNCIOS
		ads(adUnitId, R.id.linearAds, TEST);
		
		showListFiles(Environment.getExternalStorageDirectory().getPath());
	}
	/** F I N  S T A R T **/
	//** S O L I C I T A   P E R M I S O  */
	public void permissionStorage() {
	    // From Android 6.0 (API 23) storage access is a runtime permission. Earlier versions grant
	    // it at install time.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			storagePermitted(Main.this);
	    } else {
	        storagePermitted = true;
	    }
	}

	/** SHOW LISTFILES **/
	public void showListFiles(final String path) {
		// Each call resets the screen to the folder view, rebuilds the breadcrumb, reads and sorts
		// the listing, installs a new adapter and applies the pending scroll index.
		linearLocation.setVisibility(View.VISIBLE);
		linearFavorites.setVisibility(View.GONE);
		linearMessage.setVisibility(View.GONE);

		// Leaving favorites clears that status. New Folder and Favorites stay disabled during
		// paste modes, so the user can only pick a target folder.
		if(meiNewFolder != null && meiFavorites != null ) {
			if(status == FAVORITES) {
				meiNewFolder.setEnabled(true);
				status = NONE;
			}
			if(status == CUT || status == COPY || status == DECOMPRESS) {
				meiNewFolder.setEnabled(false);
				meiFavorites.setEnabled(false);
			} else {
				meiNewFolder.setEnabled(true);
				meiFavorites.setEnabled(true);
			}
		}

		// pathCurrent is updated before the listing, so the paste, create and back actions use the
		// folder now shown even when reading it fails.
		listFile = new ListFile(path);
		pathCurrent = path;
		
		makeButtons(path);
		
		// The options are read fresh from the preferences here rather than from the cached fields.
		data = listFile.getFiles(true, preference.getBoolean("opt_showhiddenfiles", false));

		if(data != null) {
			// Exactly one primary sort runs for "name", "size" or "lastmodified". Any other value
			// leaves the listing order, before the type sort groups it.
			if(preference.getString("opt_sort", "name").equals("name")) {
				Collections.sort(data, comparatorName);
			}

			if(preference.getString("opt_sort", "name").equals("size")) {
				Collections.sort(data, comparatorSize);
			}

			if(preference.getString("opt_sort", "name").equals("lastmodified")) {
				Collections.sort(data, comparatorModified);
			}

			Collections.sort(data, comparatorType);

		} else {
			// The message appears only once permission is granted, so no error shows while the
			// permission dialog is still pending. The list then falls back to ListFile.getFile of
			// the storage root.
			if(storagePermitted) {
				txtMessage.setText("Error: No access");
				linearMessage.setVisibility(View.VISIBLE);
			}
			data = ListFile.getFile(Environment.getExternalStorageDirectory().getPath());
		}
		
		listFileAdapter = new ListFileAdapter(Main.this, data);
		lstFolder.setAdapter(listFileAdapter);
		// The index is applied once and then cleared, so later navigation opens folders at the
		// top.
		lstFolder.setSelectionFromTop(index, 0);
		index = 0;
	}
	/** F I N SHOW_LIST_FILES**/
	
	/**	BREADCUMB **/
	public void makeButtons(String path) {
		// Rebuilds the breadcrumb for path, one button per segment, and records each crumb's path
		// in folders under the button's id.
		folders = new HashMap<Integer, String>();
		final HorizontalScrollView scrollView = findViewById(R.id.scrollView);
		LinearLayout layout = findViewById(R.id.layoutButtons);
		layout.removeAllViews();

		// The scroll is posted so it runs after the new buttons are laid out, which keeps the
		// deepest crumb visible.
		scrollView.post(new Runnable() { 
				public void run() { 
					scrollView.fullScroll(View.FOCUS_RIGHT);
				} 
			});
		
		// The path is split at its first "/": crumbPath holds the leading root and rest the
		// remainder. Each loop pass moves one segment from rest to crumbPath.
		String crumbPath = path.substring(0, path.indexOf("/")+1);
		String rest = path.substring(path.indexOf("/")+1);
		// indice numbers the crumbs. For "/storage/emulated/0/Music" with the home button enabled,
		// the keys are 1 "/", 2 "/storage/", 3 "/storage/emulated/", 4 "/storage/emulated/0/" and
		// 5 "/storage/emulated/0/Music". With home disabled, "/storage/" gets key 1.
		int indice = 0;
		
		final ImageButton btiHome = findViewById(R.id.btnHome);
		btiHome.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					showListFiles("/");
				}
			});
		// Home is disabled in paste modes or when opt_uptoroot is off. Only when it is enabled
		// does "/" take key 1 in folders, which onBack can step back to.
		if(status == COPY || status == CUT || status == DECOMPRESS ||
			(!preference.getBoolean("opt_uptoroot", defaultRoot))) {
			btiHome.setEnabled(false);
		} else {
			btiHome.setEnabled(true);
			
			indice = indice + 1;
			folders.put(indice, crumbPath);
		}
		
		// I  FOLDERS
		while(!rest.equals("")) {
			indice = indice + 1;
			
			// Variable DENSITI SCREEN
			float scale = getApplicationContext().getResources().getDisplayMetrics().density;
			// Converts 48 dp to pixels, rounding to nearest. At density 2.0 this gives (int) 96.5
			// = 96.
			int pixels = (int) (48 * scale + 0.5f);
			
			if(rest.indexOf("/") >= 0) {
				// Every crumb except the last ends with "/", which is why the storage root check
				// below accepts both forms.
				crumbPath = crumbPath + rest.substring(0 , rest.indexOf("/") + 1);
			} else {
				crumbPath = crumbPath + rest;
			}
			
			// The storage root crumb is drawn as an image button with a fixed square size instead
			// of a text button.
			if(crumbPath.equals(Environment.getExternalStorageDirectory().getPath() + "/") || 
				crumbPath.equals(Environment.getExternalStorageDirectory().getPath())) {
				
				final ImageButton btiFolder = new ImageButton(this);
				btiFolder.setImageResource(R.drawable.sdcard35);
				
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(pixels, pixels);
				btiFolder.setLayoutParams(layoutParams);
				btiFolder.setId(indice);

				folders.put(indice, crumbPath);
				
				btiFolder.setOnClickListener(new View.OnClickListener(){
						public void onClick(View view) {
							showListFiles(folders.get(btiFolder.getId()));
						}
					});
				layout.addView(btiFolder);
			} else {
				
				final Button btnFolder = new Button(this);
				if(rest.indexOf("/") >= 0) {
					btnFolder.setText(rest.substring(0, rest.indexOf("/")));
				} else {
					btnFolder.setText(rest);
				}
				btnFolder.setId(indice);
				folders.put(indice, crumbPath);

				// A crumb is enabled when no paste mode is active and up-to-root is on, or when it
				// is at least as long as the storage root path. With root "/storage/emulated/0",
				// "/storage/" (9 characters) is disabled in paste mode, while the root crumb and
				// deeper crumbs stay enabled.
				if((status != COPY && status != CUT && status != DECOMPRESS && 
					preference.getBoolean("opt_uptoroot", defaultRoot)) ||
					(crumbPath.length() >= Environment.getExternalStorageDirectory().getPath().length())) {
					btnFolder.setEnabled(true);
				} else {
					btnFolder.setEnabled(false);
				}
				btnFolder.setOnClickListener(new View.OnClickListener() {
						public void onClick(View view) {
							showListFiles(folders.get(btnFolder.getId()));
						}
					});
				
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, pixels);
				layout.addView(btnFolder, layoutParams);
			}
			
			// Drops the segment just handled. The loop ends when nothing after a "/" remains.
			if(rest.indexOf("/") >= 0) {
				rest = rest.substring(rest.indexOf("/") + 1);
			} else {
				rest = "";
			}
		}
	}
	/** F I N  BREADCUMB**/
	
	/** SHOW_FAVORITES **/
	
	public void showFavorites() {
		data = getFavorites();
		// Saves the scroll position and sets FAVORITES, so onBack and the next showListFiles
		// return to the folder view.
		index = lstFolder.getFirstVisiblePosition();
		status = FAVORITES;
		meiNewFolder.setEnabled(false);
		linearMessage.setVisibility(View.GONE);
		linearLocation.setVisibility(View.GONE);
		linearFavorites.setVisibility(View.VISIBLE);
		final TextView txtFavorites = findViewById(R.id.txtFavorites);
		txtFavorites.setText(Words.get("favorites"));
		listFileAdapter = new ListFileAdapter(this.getApplicationContext(), data);
		lstFolder.setAdapter(listFileAdapter);
	}
	
	/** CREATE_FOLDER **/
	public void createFolder() {
        // An empty name shows a toast and reopens the dialog. An existing folder or a failed
        // mkdirs is only logged, and the list is not reloaded.
        AlertDialog.Builder dialog = new AlertDialog.Builder(Main.this);
        dialog.setTitle(Words.get("createanewfolder"));
        dialog.setMessage(Words.get("entername")+":");
		final EditText input = new EditText(Main.this);
        dialog.setView(input);
		input.setText("");
		dialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					String nombrecarpeta = input.getText().toString().trim();
					File carpeta;
					if (!nombrecarpeta.equals("")) {
						// The name is resolved inside pathCurrent. mkdirs also creates
						// intermediate folders if the name contains "/".
						carpeta = new File(pathCurrent, nombrecarpeta);
						if (!carpeta.exists()) {
							boolean ok = carpeta.mkdirs();
							if (ok) {
								showListFiles(pathCurrent);
							} else {
								Log.d(getClass().getSimpleName(), "---The folder couldn't be created");
							}
						} else {
							Log.d(getClass().getSimpleName(), "---The folder exists");
						}
					} else {
						Toast.makeText(getApplicationContext(), Words.get("enterafoldername"), Toast.LENGTH_LONG).show();
						createFolder();
					}
				}
			});
        dialog.setNegativeButton(Words.get("cancel"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
        dialog.show();
    }	
	/** F I N  CREA_FOLDER **/
	
	/** C O N T E X T  M E N U **/
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Item ids: 1 cut, 2 copy, 3 delete, 4 rename, 5 add to favorites, 6 details, 7 send, 8
		// remove from favorites, 9 extract, 10 compress. onContextItemSelected dispatches on these
		// ids. Favorites mode offers only 8 and 6.
		menu.setHeaderTitle(fileSelected.get("name").toString());
		
		if(status == FAVORITES) {
			menu.add(0, 8, Menu.NONE, Words.get("deletefromfavorites"));
			menu.add(0, 6, Menu.NONE, Words.get("details"));
			
		} else {
			menu.add(0, 1, Menu.NONE, Words.get("cut"));
			// Copy and send are offered for files only, and add to favorites for directories only.
			if(fileSelected.get("type").equals("file")) {
				menu.add(0, 2, Menu.NONE, Words.get("copy"));
			}
			menu.add(0, 3, Menu.NONE, Words.get("delete"));
			menu.add(0, 4, Menu.NONE, Words.get("rename"));
			if(fileSelected.get("type").equals("directory")) {
				menu.add(0, 5, Menu.NONE, Words.get("addtofavorites"));
			}
			menu.add(0, 6, Menu.NONE, Words.get("details"));
			
			// A row whose extension is "zip" gets extract instead of compress.
			if(fileSelected.get("extension").equals("zip")) {
				menu.add(0, 9, Menu.NONE, Words.get("extract"));
			} else {
				menu.add(0, 10, Menu.NONE, Words.get("compress"));
			}
			
			if(fileSelected.get("type").equals("file")) {
				menu.add(0, 7, Menu.NONE, Words.get("send"));
			}
		}
	}
	/** F I N   C O N T E X T  M E N U **/
	
	/** C O N T E X T  M E N U  selected **/
	public boolean onContextItemSelected(MenuItem item) {
		// CUT
		if(itemSelected >= 0 ) {
			// Every block below first checks that a row was long-pressed (itemSelected is at least
			// 0) and then matches one menu id.
			if (item.getItemId() == 1 ) {
				status = CUT;
				indexprevious = lstFolder.getFirstVisiblePosition();
				clipboard = fileSelected.get("path").toString();
				btnPaste.setText(Words.get("paste"));
				linearPaste.setVisibility(View.VISIBLE);
				// Cut enters paste mode and jumps to the storage root, where the user browses to
				// the target and presses Paste.
				showListFiles(Environment.getExternalStorageDirectory().getPath());
			}
		}

		// COPY
		if(itemSelected >= 0 ) {
			if (item.getItemId() == 2 ) {
				status = COPY;
				indexprevious = lstFolder.getFirstVisiblePosition();
				// Copy keeps the path both in source, which the copy task reads, and in clipboard,
				// which builds the target name and the cancel folder.
				source = clipboard = fileSelected.get("path").toString();
				btnPaste.setText(Words.get("paste"));
				linearPaste.setVisibility(View.VISIBLE);
				showListFiles(Environment.getExternalStorageDirectory().getPath());
			}
		}
		// DELETE
		if(itemSelected >= 0 ) {    
			if (item.getItemId() == 3 ) {
				index = lstFolder.getFirstVisiblePosition();
				AlertDialog.Builder dialog = new AlertDialog.Builder(Main.this);
				dialog.setMessage(Words.get("areyousuredelete") + " " + fileSelected.get("name").toString() + "?");
				dialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The scroll position is taken again when the user confirms, so the
							// reload of the parent folder keeps it.
							index = lstFolder.getFirstVisiblePosition();
							File file = new File(fileSelected.get("path").toString());
							String location = file.getParent();
							// delete returns only the result for the top item. A folder whose
							// contents were only partly removed reports failure.
							if (delete(file)) {
								Toast.makeText(getApplicationContext(), Words.get(fileSelected.get("type").toString() + "wasdeleted"), Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(getApplicationContext(), Words.get(fileSelected.get("type").toString() + "couldnotdeleted"), Toast.LENGTH_SHORT).show();
							}
							// Rescans the removed path so that the media index forgets it.
							scanMedia(fileSelected.get("path").toString());
							showListFiles(location);
						}
					});

				dialog.setNegativeButton(Words.get("cancel"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
				dialog.show();
			}
		}
		
		// RENAME
		if(itemSelected >= 0) {
			if (item.getItemId() == 4) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(Main.this);
				dialog.setTitle(Words.get("renamefile"));
				dialog.setMessage(Words.get("enternewname") + ":");
				final EditText input = new EditText(Main.this);
				dialog.setView(input);
				// File drops a trailing separator, so getName yields the bare name even when the
				// shown name ends with "/".
				input.setText(new File(fileSelected.get("name").toString()).getName());
				dialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							index = lstFolder.getFirstVisiblePosition();
							String name = input.getText().toString().trim();
							File old = new File(fileSelected.get("path").toString());
							// The new name stays in the same parent folder. The old and new paths
							// are then scanned and the parent is listed again.
							String newnombre = old.getParent() + "/" + name;
							old.renameTo(new File(newnombre));
							scanMedia(new String[]{fileSelected.get("path").toString(), newnombre});
							showListFiles(old.getParent());
						}
					});

				dialog.setNegativeButton(Words.get("cancel"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
				dialog.show();
			}
		}
		
		// ADD TO FAVORITES
		if(itemSelected >= 0) {
			if (item.getItemId() == 5 ) {
				DBApp app = new DBApp(this, DB_NAME, null, DB_VERSION);
				SQLiteDatabase db = app.getWritableDatabase();
				if (db != null) {
					// Inserts the path only when the query finds no row with it, so each folder is
					// stored once.
					Cursor c = db.rawQuery(" SELECT * FROM favorites WHERE path=?", new String[]{fileSelected.get("path").toString()});
					if (!c.moveToFirst()) {
						ContentValues cv = new ContentValues();
						cv.putNull("idpath");
						cv.put("path", fileSelected.get("path").toString());
						db.insert("favorites", null, cv);
					}
					c.close();
				}
				db.close();
			}
		}

		// DETAILS 
		if(itemSelected >= 0) {
			if (item.getItemId() == 6 ) {
				int directories=0;
				int files=0;
				String summary = "";
				
				java.text.DateFormat df = android.text.format.DateFormat.getDateFormat(this.getApplicationContext());
				AlertDialog.Builder dialog = new AlertDialog.Builder(Main.this);
				dialog.setTitle(fileSelected.get("name").toString());
				
				File file = new File(fileSelected.get("path").toString());
				if(fileSelected.get("type").equals("directory")) {
					// Counts the direct children, not the whole tree. An unreadable folder reports
					// 0 files and 0 folders.
					if (file.canRead()) {
						File[] list = file.listFiles();
						for (int i=0; i < list.length; i++) {
							if (list[i].isDirectory()) {
								directories++;
							}
							else {
								files++;
							}
						}
					}
					// Singular or plural words are chosen by count, so 1 gives "file" and 2 gives
					// "files".
					summary = "- " + Words.get("content") + ": " + files + " " + (files == 1 ? Words.get("file") : Words.get("files")) + " , " + directories + " " + Words.get(directories == 1? "folder" : "folders") + "\n";
				} else {
					summary = "- " + Words.get("size") + ": " + ListFile.convertBytes((Long)fileSelected.get("size")) + "\n";
				}
				dialog.setMessage(
					summary +
					"- " + Words.get("path") + ": " + file.getParent() + "\n" +
					"- " + Words.get("permissions") + ": " + 
					(file.canRead() ? "R" : "-") +
					(file.canWrite() ? "W" : "-") + "-\n" +
					"- " + Words.get("modified") + ": " + df.format((Long)fileSelected.get("modified")) + "\n");
				dialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
				dialog.show();
			}
		}
		
		// SHARE
		if(itemSelected >= 0 ) {
			if (item.getItemId() == 7 ) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_SEND);
				File file = new File(fileSelected.get("path").toString());
				// Shares through the same URI as opening does, so on newer systems a content URI
				// is sent instead of a file path.
				intent.putExtra(Intent.EXTRA_STREAM, getUri(file));
				intent.setType(getMimeType(file));
				startActivity(Intent.createChooser(intent, Words.get("send")));
			}
		}
		
		// REMOVE FROM FAVORITE
		if(itemSelected >= 0) {
			if (item.getItemId() == 8 ) {
				DBApp app = new DBApp(this, DB_NAME, null, DB_VERSION);
				SQLiteDatabase db = app.getWritableDatabase();
				if (db != null) {
					// Removes every favorites row with this path, then redraws the favorites list.
					db.execSQL("DELETE FROM favorites WHERE path=?", new Object[]{fileSelected.get("path").toString()});
					db.close();
					showFavorites();
				}
				db.close();
			}
		}
		
		// DECOMPRESS
		if(itemSelected >= 0) {
			if (item.getItemId() == 9 ) {
				// Extraction enters paste mode in the current folder. The user browses to the
				// target folder and presses Extract.
				status = DECOMPRESS;
				indexprevious = lstFolder.getFirstVisiblePosition();
				source = clipboard = fileSelected.get("path").toString();
				btnPaste.setText(Words.get("extract"));
				linearPaste.setVisibility(View.VISIBLE);
				showListFiles(pathCurrent);
			}
		}
		// COMPRESS
		if(itemSelected >= 0) {
			if (item.getItemId() == 10 ) {
				// Compress needs no target choice, so it starts ZipProgress at once, writing next
				// to the source.
				status = COMPRESS;
				source = fileSelected.get("path").toString();
				if(fileSelected.get("type").equals("directory")) {
					destination = source + ".zip";
				} else {
					// Replace the file extension, if the file name has one
					int dot = source.lastIndexOf(".");
					// Only a dot after the last slash is treated as an extension. "/a/b.tar" gives
					// "/a/b.zip", and "/a.d/file" has no extension there, so it gives
					// "/a.d/file.zip".
					if (dot > source.lastIndexOf("/")) {
						destination = source.substring(0, dot) + ".zip";
					} else {
						destination = source + ".zip";
					}
				}
				new ZipProgress().execute();
			}
		}
		// Returns true for every id, so the menu event is always consumed here.
		return true;
	}
	/** FIN  C O N T E X T  M E N U  SELECTED**/
	
	public Uri getUri(File file) {
		Uri uri;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			uri = FileProvider.getUriForFile(Main.this, "com.ralvefen.sdfileexplorer.provider", file);
		} else {
			uri = Uri.fromFile(file);
		}
		return uri;
	}
	
	/** B A C K **/
	@Override
	public void onBackPressed() {
		onBack();
	}
	
	public void onBack() {
		// Order of checks: favorites returns to the folder view, then the storage root handles
		// paste mode and the two-press exit, then any other folder steps up one crumb.
		if (status == FAVORITES) {
			showListFiles(pathCurrent);
			return;
		}

		if(pathCurrent.equals(Environment.getExternalStorageDirectory().getPath()) || 
			pathCurrent.equals(Environment.getExternalStorageDirectory().getPath() + "/") ) {
			// At the storage root in paste mode, back cancels the pending operation and returns to
			// the folder of the clipboard item.
			if(status == COPY || status == CUT || status == DECOMPRESS) {
				linearPaste.setVisibility(View.GONE);
				status = NONE;
				showListFiles(new File(clipboard).getParent());
				return;
			} 
			
			// With up-to-root off, the storage root is the top, so the first press warns and the
			// second press finishes.
			if(!preference.getBoolean("opt_uptoroot", defaultRoot)) {
				if(!exit) {
					Toast.makeText(getApplicationContext(), Words.get("pressagainexit"), Toast.LENGTH_SHORT).show();
					exit = true;
				} else {
					finish();
				}
				return;
			}
		} 
		// Removes the highest key and opens the crumb below it. From {1 "/", …, 5 ".../Music"} it
		// shows key 4, "/storage/emulated/0/". This relies on the keys being 1..n without gaps.
		if (folders.size() > 1) {
			exit = false;
			folders.remove(folders.size());
			showListFiles(folders.get(folders.size()));
		} else {
			if(status == COPY || status == CUT || status == DECOMPRESS) {
				linearPaste.setVisibility(View.GONE);
				status = NONE;
				showListFiles(new File(clipboard).getParent());
			} else {
				if(!exit) {
					Toast.makeText(getApplicationContext(), Words.get("pressagainexit"), Toast.LENGTH_SHORT).show();
					exit = true;
				} else {
					finish();
				}
			}
		}
		return;
	}
	
	/** MENU **/
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
		// Both items are kept so that showListFiles and showFavorites can enable or disable them.
		meiFavorites = menu.findItem(R.id.action_favorites);
		meiNewFolder = menu.findItem(R.id.action_newfolder);
		meiFavorites.setTitle(Words.get("favorites"));
		meiNewFolder.setTitle(Words.get("newfolder"));
		menu.findItem(R.id.action_settings).setTitle(Words.get("options"));
		menu.findItem(R.id.action_info).setTitle(Words.get("about"));
		menu.findItem(R.id.action_privacy).setTitle(Words.get("privacy"));
		menu.findItem(R.id.action_exit).setTitle(Words.get("exit"));
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_exit:
                finish();
                return true;

			case R.id.action_newfolder:
				// A new folder is offered only where the current folder reports write access.
				// Otherwise a toast names the folder.
				boolean canwrite = (new File(pathCurrent)).canWrite();
				if (canwrite) {
					createFolder();
				} else {
					Toast.makeText(getApplicationContext(), Words.get("youdonthavewritepermissions") + " '" + pathCurrent + "'", Toast.LENGTH_LONG).show();
				}
                return true;

			case R.id.action_favorites:
				showFavorites();
                return true;

            case R.id.action_settings:
				startActivity(new Intent(Main.this, Options.class));
                return true;
            case R.id.action_info:
				AlertDialog.Builder builder = new AlertDialog.Builder(Main.this);
				// "1.0" remains the shown version when the package info lookup throws.
				String myVersionName = "1.0";
				try {
					myVersionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
				} catch (Exception e) {
				}

				builder.setMessage("\nSD File Explorer \n\nVersion: " + myVersionName + " " + (TEST ? "*" : ".") + "\n\n")
					.setCancelable(false)
					.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogo1, int id) {

						}
					});
				AlertDialog alert = builder.create();
				alert.show();
				return true;

			case R.id.action_privacy:
				AlertDialog.Builder dialog = new AlertDialog.Builder(Main.this);
				dialog.setTitle("Privacy Policy");
				TextView message = new TextView(this);
				message.setPadding(40, 80, 40, 45);
				message.setText(Html.fromHtml(
								"<p>In order to use the app, you must agree the <a href='https://legal.example/docs/terms-conditions.html'>Terms and Conditions</a>, and the <a href='https://legal.example/docs/privacy-policy-sfe.html'>Privacy Policy</a>.</p>"));

				message.setMovementMethod(LinkMovementMethod.getInstance());
				dialog.setView(message);
				dialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Confirming the dialog sets the in-memory flag only. Unlike the
							// policy() dialog, nothing is written to the config table.
							policy = true;
							dialog.cancel();
						}
					});
				dialog.setCancelable(false);
				dialog.show();
				
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
	/** FIN MENU **/
	
	/** ON RESUME  **/
	@Override
	protected void onResume() {
		// Branch taken when the comparisons show an option differs from the cached fields. It
		// refreshes the cache and the sort order, then reloads pathCurrent.
		if((showhiddenfiles != preference.getBoolean("opt_showhiddenfiles", false)) || 
			(sortfiles != preference.getString("opt_sort", "")) || 
			(orderfiles != preference.getString("opt_order", "ascending")) || 
			(uptoroot != preference.getBoolean("opt_uptoroot", defaultRoot))) {

			showhiddenfiles = preference.getBoolean("opt_showhiddenfiles", false);
			sortfiles = preference.getString("opt_sort", "");
			orderfiles = preference.getString("opt_order", "ascending");
			
			if(orderfiles.equals("descending")) {
				order = DESCENDING;
			} else {
				order = ASCENDING;
			}
			
			// When up-to-root has just been switched off, folders above the storage root are no
			// longer reachable, so the view moves to the storage root and the exit press is reset.
			if(uptoroot != preference.getBoolean("opt_uptoroot", defaultRoot)) {
				if(!preference.getBoolean("opt_uptoroot", defaultRoot)) {
					exit = false;
					pathCurrent = Environment.getExternalStorageDirectory().getPath();
				}
			}
			uptoroot = preference.getBoolean("opt_uptoroot", defaultRoot);
			
			showListFiles(pathCurrent);
		} 

		super.onResume();
	}
	/** FIN ON RESUME **/

	/** DELETE FOLDER AND FILES **/
	boolean delete(File file) {
		// Removes children depth first, because File.delete fails on a folder that is not empty.
		// Any exception during the walk makes the result false.
		boolean deleted = false;
		try {
			if (file.isDirectory()) {
				File[] children = file.listFiles();
				for (File child:children) {
					delete(child);
				}
			}
			deleted = file.delete();
		} catch (Exception e) {
		}
		return deleted;
	}
	/** FIN  DELETE FOLDER AND FILES **/
	
	/** MIME TYPE **/
	public String getMimeType(File file) {
		String type = null;
		String url = Uri.fromFile(file).toString();
		String extension = MimeTypeMap.getFileExtensionFromUrl(url);
		if (extension != null) {
			type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
		}
		return (type == null) ? "*/*" : type;
	}

	/** L I S T A R  F A V O R I T O S **/
	public LinkedList<HashMap<String, Object>> getFavorites() {
		// Column 1 of each favorites row is read as the path. Each row becomes a map with the same
		// keys as a folder listing, typed "directory" with "/" appended to the name.
		LinkedList<HashMap<String, Object>> files = new LinkedList<HashMap<String, Object>>();
		DBApp app = new DBApp(this, DB_NAME, null, DB_VERSION);
		SQLiteDatabase db = app.getWritableDatabase();
		Cursor c = db.rawQuery(" SELECT * FROM favorites ORDER BY path ASC", null);

		if (c.moveToFirst()) {
			do {
				File file = new File(c.getString(1));
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("path", file.getPath());
				map.put("bitmap",  null);
				map.put("name",  file.getName() + "/");
				map.put("type",  "directory");
				map.put("size",  file.length());
				map.put("extension",  "");
				map.put("modified",  file.lastModified());
				files.add(map);
			} while (c.moveToNext());
		}
		c.close();
		db.close();
		return files;
	}
	/** F I N   L I S T A R   F A V O R I T O S **/
	
	/** COMPRESS **/
	public void compress(File dirObj, File baseFolder, ZipOutputStream out) throws IOException {
        // Writes dirObj into out, recursing into subfolders. Entry names are paths relative to
        // baseFolder with the separator removed, so for source "/sd/Photos" and base "/sd",
        // "/sd/Photos/a.jpg" becomes "Photos/a.jpg".
        byte[] tmpBuf = new byte[1024 * 8];

		// Checked at each entry and after each child, so a cancel stops the walk at the next file.
		if(cancelOperation) {
			return;
		}
		if (!dirObj.isDirectory()) {
            FileInputStream in = new FileInputStream(dirObj);
            out.putNextEntry(new ZipEntry(dirObj.getPath().substring(baseFolder.getPath().length() + 1)));
			int len;
			
            while ((len = in.read(tmpBuf)) != -1) {
				if(cancelOperation) {
					break;
				}
                out.write(tmpBuf, 0, len);
            }
            in.close();
            return;
        }
        // Only files become entries. An empty subfolder adds nothing to the archive.
        File[] files = dirObj.listFiles();
        for (int i = 0; i < files.length; i++) {
            if (!files[i].isDirectory()) {
                FileInputStream in = new FileInputStream(files[i]);
                out.putNextEntry(new ZipEntry(files[i].getPath().substring(baseFolder.getPath().length() + 1)));
                int len;
                while ((len = in.read(tmpBuf)) != -1) {
					if(cancelOperation) {
						break;
					}
                    out.write(tmpBuf, 0, len);
                }
                in.close();
            } else {
                compress(files[i], baseFolder, out);
            }
			if(cancelOperation) {
				return;
			}
        }
    }
	
	public void unzip(File zipFile, File targetDirectory) throws IOException {
        // Extracts every entry under targetDirectory until cancelOperation is set. A cancel can
        // stop mid-file and leave a partial output file.
        ZipFile zfile = new ZipFile(zipFile);
        Enumeration<?> zList = zfile.entries();
        ZipEntry ze = null;
        while (zList.hasMoreElements() && !cancelOperation) {
            ze = (ZipEntry) zList.nextElement();
            File f = new File(targetDirectory, ze.getName());
            // Canonical paths resolve ".." and links. An entry such as "../x" therefore lands
            // outside the target, and the archive is closed and rejected with an IOException,
            // whose message ZipProgress shows.
            String targetPath = targetDirectory.getCanonicalPath();
            String entryPath = f.getCanonicalPath();
            if (!entryPath.equals(targetPath) && !entryPath.startsWith(targetPath + File.separator)) {
                zfile.close();
                throw new IOException("Entry is outside of the target directory: " + ze.getName());
            }
            // Folder entries are created directly, and file entries get their parent folders
            // first, since archives need not list folders before their files.
            if (ze.isDirectory()) {
                f.mkdirs();
            } else {
                if (!f.getParentFile().exists()) {
                    f.getParentFile().mkdirs();
                }
                InputStream in = zfile.getInputStream(ze);
                BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(f));
                byte[] buffer = new byte[1024 * 8];
				int len;
				
                while ((len = in.read(buffer)) != -1) {
					if(cancelOperation) {
						break;
					}
                    out.write(buffer, 0, len);
                }
                in.close();
                out.close();
				if(cancelOperation) {
					break;
				}
            }
			if(cancelOperation) {
				break;
			}
        }
        zfile.close();
    }
	/** F I N   C O M P R E S S**/
	
	/** C O P Y   F I L E  TASK **/
	public class UpdateProgress extends AsyncTask<Void, Integer, Void> {
        /**
         * Copies source to destination on a background thread while a horizontal progress dialog
         * shows the percentage. Paste sets both fields before execute.
         */
        File inputFile, outputFile;
        int progreso;
        String reponse = "OK";
        ProgressDialog dialog = new ProgressDialog(Main.this);

        @Override
        protected void onPreExecute() {
            progreso = 0;
            // Cleared before each run, so a cancel from an earlier task does not stop this one.
            cancelOperation = false;
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			
            if (status == COPY) {
                dialog.setTitle(Words.get("copying") + " ...");
                dialog.setMessage(destination);
            }
            dialog.setCancelable(true);
            // The Cancel button only sets the flag. The copy loop sees it at its next buffer and
            // stops.
            dialog.setButton(Words.get("cancel"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        cancelOperation = true;
                        dialog.cancel();
                    }
                });
            dialog.show();
        }

        @Override
        protected void onPostExecute(Void result) {
			// Runs on the UI thread after the copy: it hides the paste bar, reports success or the
			// error, resets status, rescans the destination unless cancelled and reloads the
			// folder.
			if (status == COPY) {
				linearPaste.setVisibility(View.GONE);
				if (!cancelOperation && "OK".equals(reponse)) {
					Toast.makeText(getApplicationContext(), Words.get("filecopied") + ": " + destination, Toast.LENGTH_LONG).show();
				}
			} 
			// reponse holds the message of a failed task.
			if (!"OK".equals(reponse)) {
				Toast.makeText(getApplicationContext(), Words.get("error") + ": " + reponse, Toast.LENGTH_LONG).show();
			}
			status = NONE;
			reponse = "OK";
			if (!cancelOperation) {
				scanMedia(destination);
			}
			showListFiles(pathCurrent);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            dialog.setProgress(values[0]);
        }

        @Override
        protected Void doInBackground(Void... params) {
			FileInputStream in;
			FileOutputStream out;

            try {
                inputFile = new File(source);
                outputFile = new File(destination);
				// Opening the output would empty a file that is pasted onto itself.
				if (inputFile.getCanonicalPath().equals(outputFile.getCanonicalPath())) {
					throw new IOException("Source and destination are the same file");
				}
				in = new FileInputStream(inputFile);
				out = new FileOutputStream(outputFile);
                byte[] buf = new byte[1024];
				// Progress is the share of bytes read. For a 2048-byte file, after 1024 bytes it
				// is (int)(1024.0 / 2048 * 100) = 50. For an empty file the first read returns -1,
				// so no division runs.
				long ind = 0, total = inputFile.length();

                while (true) {
					int len = in.read(buf, 0, buf.length);
                    if (len == -1 || cancelOperation) {
                        break;
                    }
					ind += len;
                    progreso = (int) ((double)ind / total * 100);
                    publishProgress(progreso);
					
					// The output is written only while status is still COPY.
					if (status == COPY) {
						out.write(buf, 0, len);
					}
                }
                in.close();
                out.close();
            } catch (IOException io) {
				// The exception message replaces "OK", and onPostExecute shows it.
				reponse = io.getMessage();
				dialog.dismiss();
                return null;
            }
            dialog.dismiss();
            
			// A cancelled copy leaves a partial file, so the output is removed.
			if (cancelOperation) {
				outputFile.delete();
			}
            return null;
        }
    }
	/** FIN  C O P Y  FILE **/
	
	/** COMPRIME Y DESCOMPRIME TASK  **/
	public class ZipProgress extends AsyncTask<Void, Integer, Void> {
        /**
         * Runs compress or extract on a background thread, chosen by status at that moment, with
         * source and destination set before execute.
         */
        File inputFile, outputFile;
        int progreso;
        String reponse = "OK";
        ProgressDialog dialog = new ProgressDialog(Main.this);

        @Override
        protected void onPreExecute() {
            // The dialog has no progress style set here, and this task never publishes progress.
            cancelOperation = false;

            if (status == DECOMPRESS) {
                dialog.setTitle(Words.get("extracting") + " ...");
            }
            if (status == COMPRESS) {
                dialog.setTitle(Words.get("compressing") + " ...");
            }
			dialog.setMessage(destination);
            dialog.setCancelable(true);
            dialog.setButton(Words.get("cancel"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        cancelOperation = true;
                        dialog.cancel();
                    }
                });
            dialog.show();
        }

        @Override
        protected void onPostExecute(Void result) {
			// Hides the paste bar after an extraction and reports success only when it was neither
			// cancelled nor failed.
			if (status == DECOMPRESS) {
				linearPaste.setVisibility(View.GONE);
				if (!cancelOperation && "OK".equals(reponse)) {
					Toast.makeText(getApplicationContext(), Words.get("fileextracted") + ": " + destination, Toast.LENGTH_LONG).show();
				}
			} 
			if (!"OK".equals(reponse)) {
				Toast.makeText(getApplicationContext(), Words.get("error") + ": " + reponse, Toast.LENGTH_LONG).show();
			}
			status = NONE;
			reponse = "OK";
			showListFiles(pathCurrent);
			// For an extraction, destination is the target folder, so that folder path is what
			// gets scanned.
			if (!cancelOperation) {
				scanMedia(destination);
			}
			
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            dialog.setProgress(values[0]);
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                inputFile = new File(source);
                outputFile = new File(destination);

                if (status == COMPRESS) {
                    ZipOutputStream out = new ZipOutputStream(new FileOutputStream(outputFile));
                    // The base is the source's parent, so the archive's top-level entry is named
                    // after the source itself.
                    compress(inputFile, inputFile.getParentFile(), out);
                    out.close();
                } 
				
				if (status == DECOMPRESS) {
					unzip(inputFile, outputFile);
                } 
            } catch (Exception io) {
				reponse = io.getMessage();
            }
            dialog.dismiss();
            
			// A cancelled compress deletes the partial archive. A cancelled extraction keeps the
			// files already written.
			if (cancelOperation && status == COMPRESS) {
				delete(outputFile);
			}
            return null;
        }
    }
	/** FIN COMPRIME Y DESCOMPRIME TASK **/
	
	/** C L E A N    P A T H **/
	public String cleanPath(String path) {
		// Replaces each pair of separators with one. "/storage//x" becomes "/storage/x", and a
		// pasted name under "/" becomes "/name".
		Pattern p = Pattern.compile(slash + slash);
		Matcher m = p.matcher(path);
		return m.replaceAll(slash);
	}
	/** F I N   C L E A N    P A T H **/

	/** S C A N   M E D I A **/
	public void scanMedia(String path) {
		// Asks the media scanner to index the path again after a change. The completion callback
		// only logs.
		MediaScannerConnection.scanFile(getApplicationContext(), new String[]{path}, null, new MediaScannerConnection.OnScanCompletedListener() {
				public void onScanCompleted(String path, Uri uri) {
					Log.d(getClass().getSimpleName(), "***SCAN COMPLETED:" + path);
				}
			});
	}
	/** F I N  S C A N  M E D I A **/

	/** S C A N   M E D I A **/
	public void scanMedia(String[] path) {
		// Same as the single-path form, for several paths in one request, such as the old and new
		// path of a move.
		MediaScannerConnection.scanFile(getApplicationContext(), path, null, new MediaScannerConnection.OnScanCompletedListener() {
				public void onScanCompleted(String path, Uri uri) {
					Log.d(getClass().getSimpleName(), "***SCAN COMPLETED:" + path);
				}
			});
	}
	/** F I N  S C A N  M E D I A **/
	
	/** P O L I C Y **/
	public void policy() {
		// Reads config row 1, where column 1 holding "true" means the policy was accepted earlier.
		// Otherwise it shows a dialog that cannot be dismissed: Accept stores "true" and requests
		// permission, and Cancel finishes the activity.
		final DBApp app = new DBApp(this, DB_NAME, null, DB_VERSION);
		// The database stays open while the dialog waits, and each button closes it after use.
		final SQLiteDatabase db = app.getWritableDatabase();		
		Cursor c = db.rawQuery(" SELECT * FROM config WHERE idconfig='1'", null);
		
		if (c.moveToFirst()) {
			if (c.getString(1).equals("true")) { policy = true; } else { policy = false; }
		}
		if (policy) {
			//ask for permission
			permissionStorage();
		} else {
			AlertDialog.Builder dialog = new AlertDialog.Builder(Main.this);
			dialog.setTitle("Privacy Policy");
			TextView message = new TextView(this);
			message.setPadding(40, 80, 40, 45);

			message.setText(Html.fromHtml(
							"<p>In order to use the app, you must agree the <a href='https://legal.example/docs/terms-conditions.html'>Terms and Conditions</a>, and the <a href='https://legal.example/docs/privacy-policy-sfe.html'>Privacy Policy</a>.</p>"));
							
			message.setMovementMethod(LinkMovementMethod.getInstance());
			dialog.setView(message);
			dialog.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						policy = true;
						dialog.cancel();
						permissionStorage();
						ContentValues v = new ContentValues();
						v.put("policy", "true");
						db.update("config", v, "idconfig='1'", null);
						db.close();
					}
				});
			dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						policy = false;
						db.close();
						finish();
					}
				});
			dialog.setCancelable(false);
			dialog.show();
		}
	}
	/** FIN POLICY **/

	/** PERMISOS   **/
	private boolean storagePermitted(Activity context) {
		// Verificar si la app dispone del permiso
		if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) 
			 == PackageManager.PERMISSION_GRANTED &&
			ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) 
			 == PackageManager.PERMISSION_GRANTED) {

			storagePermitted = true;
			return true;
		} else {
			// Solicitar los permisos a usuario
			ActivityCompat.requestPermissions(context, 
											  new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
											  REQUESTCODE_STORAGE_PERMISSION);
			// The answer arrives later in onRequestPermissionsResult under
			// REQUESTCODE_STORAGE_PERMISSION, so the flag stays false until then.
			return false;
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUESTCODE_STORAGE_PERMISSION:
				// Only the first result, read access, is checked. On a grant the storage root is
				// listed again, now that it can be read.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					storagePermitted = true;
					showListFiles(Environment.getExternalStorageDirectory().getPath());
				} else {
					Toast.makeText(this.getApplicationContext(), Words.get("permissiondenied"), Toast.LENGTH_LONG).show();
				}
				break;
		}
	}

	/** A N U N C I O S **/
	public void ads(final String adUnitId, int id, boolean test) {
		// The container stays hidden until onAdLoaded, so no empty banner area shows if no ad
		// arrives.
		final LinearLayout linearAds = findViewById(id);
		linearAds.setVisibility(View.GONE);

		AdView adView = new AdView(this);
		adView.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					linearAds.setVisibility(View.VISIBLE);
				}
			});
		adView.setAdSize(AdSize.BANNER);
		// test selects the built-in unit id, and otherwise the one passed in is used.
		if (test) {
			adView.setAdUnitId("ca-app-pub-3940256099942544/6300978111");
		} else {
			adView.setAdUnitId(adUnitId);
		}

		linearAds.addView(adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
	}
	/** F I N   A N U N C I O S  **/
}
