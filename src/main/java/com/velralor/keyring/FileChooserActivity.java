/*
 * Lets the user pick a file, or a directory when the caller sets EXTRAS_WANT_DIRECTORY, and
 * returns the choice as a file Uri in the result Intent through reportResult. The path in the
 * currDir field drives both modes. In file mode that directory's contents are listed, and tapping
 * a row builds a full path from the field plus the row's name. In directory mode the list is
 * hidden and the OK button returns the field's path. A TextWatcher checks the field on every edit,
 * and picks from another app arrive in onActivityResult and follow the same handleChooseFileResult
 * rules as list taps.
 */
package com.velralor.keyring;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileChooserActivity extends Activity
{
	private static final String TAG = FileChooserActivity.class.getName();
	public static final String EXTRAS_WANT_DIRECTORY = "want.dir";

	/**
	 * Request code given to startActivityForResult for the external picker and matched again in
	 * onActivityResult.
	 */
	public static final int CHOOSE_FILE_EXTERNAL = 1;
	
	private ArrayAdapter<String> listAdapter;
	private EditText currDir;
	/**
	 * Names shown in listAdapter, kept in the same order so a tapped row's position indexes its
	 * name here; the two are cleared and filled together.
	 */
	private List<String> filesInDir;
	
	private boolean wantDirectory;
	private Button okButton;
	private ListView fileList;
	private ImageView folderIcon;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.file_chooser_activity);
		
		Intent i = getIntent();
		
		this.wantDirectory = i.getBooleanExtra(EXTRAS_WANT_DIRECTORY, false);
		Utils.d(TAG, "Choose directories: " + this.wantDirectory);
		this.currDir = (EditText) findViewById(R.id.current_directory);
		this.folderIcon = (ImageView) findViewById(R.id.folder_icon);
		this.fileList = (ListView) findViewById(R.id.files_list);
		this.okButton = (Button) findViewById(R.id.ok_button);

		// The start path is set before the watcher is attached, so this setText triggers no check;
		// file mode fills its list itself further down.
		this.currDir.setText(Utils.MY_DIR.getAbsolutePath());
		this.currDir.addTextChangedListener(new CurrentDirectoryChangedListener());

		filesInDir = new ArrayList<String>();

		if (this.wantDirectory)
		{
			this.fileList.setVisibility(View.GONE);
			
			//set up ok button
			this.okButton.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v)
				{
					Utils.v(this.getClass().getName(), "onClick()");

					// The path is returned as typed; the watcher disables OK while the field does
					// not name an existing directory that is both readable and writable.
					String filePath = (currDir.getText().toString()) + File.separator;
					Utils.i(TAG, "Selected file: " + filePath);
					
					reportResult(Uri.fromFile(new File(filePath)));
				}
			});
		}
		else
		{
			this.okButton.setVisibility(View.GONE);
			
			// set up file chooser
			listAdapter = new ArrayAdapter<String>(this, R.layout.simple_list_item_md, R.id.text);
			fileList.setAdapter(listAdapter);
			this.fileList.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id)
				{
					Utils.v(this.getClass().getName(), "onItemClick()");

					String inputText = currDir.getText().toString();
					StringBuilder builder = new StringBuilder(inputText);
					
					// A separator is added only when the typed path lacks one: "/sdcard" and
					// "/sdcard/" with row "keys.asc" both give "/sdcard/keys.asc".
					if(!inputText.endsWith(File.separator))
					{
						builder.append(File.separator);
					}
					builder.append(filesInDir.get(position));
					
					String filePath = builder.toString();
					Utils.i(TAG, "Selected file: " + filePath);
					handleChooseFileResult(Uri.fromFile(new File(filePath)));
				}
			});
			
			// Lists the start directory, because the watcher was not run for the initial text.
			updateFileList();
		}
		
		this.folderIcon.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Utils.v(this.getClass().getName(), "onClick()");

				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.setType("file/*");
			
				Intent chooser;
				
				if(FileChooserActivity.this.wantDirectory)
				{
					chooser = Intent.createChooser(i, getResources().getString(R.string.choose_directory));
				}
				else
				{
					chooser = Intent.createChooser(i, getResources().getString(R.string.choose_file));					
				}
				
				try
				{
					startActivityForResult(chooser, CHOOSE_FILE_EXTERNAL);
				}
				catch (Exception e)
				{
					// A failure to launch the chooser is logged and shown as a short toast, and
					// the activity stays open.
					Utils.w(TAG, "Problem selecting an external app for choosing a file or directory: " + e.getMessage());
					Utils.doToast(FileChooserActivity.this, R.string.no_external_app, Toast.LENGTH_SHORT);
				}
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent i)
	{
		Utils.v(TAG, "onActivityResult()");

		switch (requestCode)
		{
			case CHOOSE_FILE_EXTERNAL:
				// A cancelled pick is ignored and the chooser stays on screen.
				if (resultCode == Activity.RESULT_OK)
				{
					Uri data = i.getData();
					handleChooseFileResult(data);
				}
				break;
			default:
				Utils.w(TAG, "Unknown request code: " + requestCode);
		}
	}

	private void updateFileList()
	{
		Utils.v(TAG, "updateFileList()");

		// Both lists are emptied first, so a directory that cannot be read leaves an empty list
		// instead of the previous one.
		listAdapter.clear();
		filesInDir.clear();

		File f = new File(this.currDir.getText().toString());
		
		if (f.canRead() && f.canWrite())
		{
			try
			{
				String[] files = f.list();

				if (files != null)
				{
					// Arrays.sort uses String's natural order, which compares character codes, so
					// "Zeta" sorts before "alpha".
					Arrays.sort(files); //make sure they're displayed in alphabetical order
					for (String s : files)
					{
						// Names starting with "." are hidden.
						if (!s.startsWith("."))
						{
							if (this.wantDirectory)
							{
								// if this needs to be a directory, only add it if its directory flag is set
								File candidate = new File(this.currDir + File.separator + s);
								
								if (!candidate.isDirectory())
								{
									continue;
								}
							}
							
							this.filesInDir.add(s);
							this.listAdapter.add(s);
						}
					}

					Utils.d(TAG, "There are " + this.filesInDir.size() + " files in the import directory");
				}
				else
				{
					Utils.w(TAG, "Unable to get a list of file for dir: " + this.currDir.getText().toString());
				}
			}
			catch (Exception e)
			{
				Utils.e(TAG, e.getMessage(), e);
			}
		}
		else
		{
			Utils.d(TAG, "Can't read or write: " + f.getAbsolutePath());
		}
	}
	
	/**
	 * The only place that calls setResult; it ends the activity with RESULT_OK and the Uri as the
	 * Intent data.
	 */
	private void reportResult(Uri data)
	{
		Utils.v(TAG, "reportResult()");
		
		Intent i = new Intent();
		i.setData(data);
		setResult(Activity.RESULT_OK, i);
		finish();
	}

	/**
	 * A pick whose kind matches the mode is returned. A directory picked in file mode becomes the
	 * current directory and is listed, and a file picked in directory mode only shows a toast
	 * asking for a directory. Paths starting with "file:" are not checked on disk and are returned
	 * only in file mode.
	 */
	private void handleChooseFileResult(Uri data)
	{
		Utils.v(TAG, "handleChooseFileResult()");

		Utils.d(TAG, "Selection: " + data.toString());

		if(!data.getPath().startsWith("file:"))
		{
			//treat as a traditional file
			String filePath = data.getPath();
			File f = new File(filePath);
			Utils.i(TAG, "Selected file: " + filePath);
			
			if (f.isDirectory())
			{
				Utils.d(TAG, "Chosen file was a directory");

				if (wantDirectory)
				{
					reportResult(data);
				}
				else
				{
					//user chose a directory; have them pick a file
					currDir.setText(filePath);
					updateFileList();
				}
			}
			else
			{
				Utils.d(TAG, "User has chosen a file");

				if (!wantDirectory)
				{
					reportResult(data);
				}
				else
				{
					Utils.i(TAG, "User chose a file");
					Utils.doToast(FileChooserActivity.this,R.string.choose_directory, Toast.LENGTH_SHORT);	
				}
			}		
		}
		else
		{
			if(wantDirectory)
			{
				Utils.i(TAG, "User chose a file");
				Utils.doToast(FileChooserActivity.this, R.string.choose_directory, Toast.LENGTH_SHORT);	
			}
			else
			{
				reportResult(data);
			}
		}		
	}
	
	/**
	 * Both onTextChanged and afterTextChanged run verifyInput, so each edit is checked twice with
	 * the same text.
	 */
	private class CurrentDirectoryChangedListener implements TextWatcher
	{

		@Override
		public void afterTextChanged(Editable editable)
		{
			Utils.v(this.getClass().getName(), "afterTextChanged()");
			verifyInput(editable.toString());
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
			//nothing to do
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int count, int after)
		{
			Utils.v(this.getClass().getName(), "onTextChanged()");
			verifyInput(s.toString());
		}
		
		/**
		 * An existing directory is relisted in file mode; in directory mode it enables OK only if
		 * it is readable and writable. Anything else empties the list or disables OK, so typing
		 * "/sdc" on the way to "/sdcard" leaves the list empty until the name matches.
		 */
		private void verifyInput(String inputString)
		{
			File f = new File(inputString);
			
			if (f.exists() && f.isDirectory())
			{
				if(!wantDirectory)
				{
					updateFileList();
				}
				else
				{
					if (f.canRead() && f.canWrite())
					{
						okButton.setEnabled(true);						
					}
					else
					{
						okButton.setEnabled(false);						
					}
				}
			}
			else
			{
				if(wantDirectory)
				{
					okButton.setEnabled(false);						
				}
				else
				{
					listAdapter.clear();
					filesInDir.clear();
				}
			}
		}
	}
}
