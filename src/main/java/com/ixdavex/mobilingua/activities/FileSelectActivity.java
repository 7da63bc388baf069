/*
 * Lets the user browse external storage and pick a file name, returning its absolute path to the
 * caller. Listing starts at the storage root once read permission is granted; the activity
 * finishes if it is refused. changeFolder fills the list with the current folder's subfolders and
 * then its files, each sorted, and keeps a FileObserver on that folder so the list follows changes
 * while the screen is in the foreground. Tapping a folder enters it, tapping a file copies its
 * name into the edit box, and the select button returns the box's name resolved against the
 * current folder.
 */
package com.ixdavex.mobilingua.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileObserver;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdavex.mobilingua.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class FileSelectActivity extends AppCompatActivity {

    /**
     * Result extra holding the chosen file's absolute path.
     */
    public static final String FILE_NAME_INTENT = "FileName";

    /**
     * Only the presence of this extra is checked; when set, choosing an existing file asks before
     * returning it.
     */
    public static final String CREATE_FILE = "Create";

    /**
     * Name of the pseudo-entry for going up one level; a click on it is mapped to the current
     * folder's parent, not to this relative path.
     */
    public static final String PARENT_DIRECTORY = "..";

    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_READ_EXTERNAL_STORAGE = 1;

    private FileObserver fileObserver;

    private ListView listView;

    private TextView folderNameView;

    private EditText fileNameEditText;

    /**
     * Current folder; null until read permission is granted, and changeFolder does nothing while
     * it is null.
     */
    private File dir;

    private FileListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_file_select);

        // Stretches the window to the full screen width and height.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        listView = (ListView) findViewById(R.id.listView);
        folderNameView = (TextView) findViewById(R.id.folderNameView);
        fileNameEditText = (EditText) findViewById(R.id.fileNameEditText);

        adapter = new FileListAdapter();
        listView.setAdapter(adapter);
        registerClickCallback();

        // Without the permission the first listing waits for onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    REQUEST_READ_EXTERNAL_STORAGE);
        } else {
            dir = Environment.getExternalStorageDirectory();
            changeFolder();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_READ_EXTERNAL_STORAGE: {
                // An empty result array, as when the request is interrupted, counts as a refusal
                // and closes the screen.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    dir = Environment.getExternalStorageDirectory();
                    changeFolder();
                } else {
                    finish();
                }
                break;
            }
        }
    }

    // Fill the list with the contents of the current folder and watch it for changes
    private void changeFolder() {
        if (dir != null) {
            folderNameView.setText(dir.getAbsolutePath());

            // listFiles returns null when the folder cannot be read; then the previous list and
            // observer stay as they are.
            File[] files = dir.listFiles();

            if (files != null) {

                ArrayList<File> filesArray = new ArrayList<>(files.length);
                ArrayList<File> directoriesArray = new ArrayList<>(files.length);

                for (File f : files) {
                    if (f.isDirectory()) {
                        directoriesArray.add(f);
                    } else {
                        filesArray.add(f);
                    }
                }

                // sorted directories and files
                Collections.sort(directoriesArray);
                // File's natural order compares path names; since all entries share this folder,
                // that is an order by name.
                Collections.sort(filesArray);
                // Folders first, then files.
                directoriesArray.addAll(filesArray);

                adapter.clear();

                // The parent entry is left out at the storage root, so the list never leads above
                // it.
                if (!dir.equals(Environment.getExternalStorageDirectory())) {
                    adapter.add(new File(PARENT_DIRECTORY));
                }

                adapter.addAll(directoriesArray);

                // The observer watches only the current folder. Any create, delete or move in it
                // re-lists the folder through changeFolder; the former folder's observer stops.
                if (fileObserver != null) {
                    fileObserver.stopWatching();
                }
                fileObserver = createFileObserver(dir.getAbsolutePath());
                fileObserver.startWatching();
            }
        }
    }

    // Click on folder/file
    private void registerClickCallback() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View viewClicked,
                                    int position, long id) {
                File selectedFile = adapter.getItem(position);
                // The pseudo-entry is recognised by name; listFiles never returns real "." or ".."
                // entries, so no real item matches.
                if (selectedFile.getName().equals(PARENT_DIRECTORY)) {
                    selectedFile = dir.getParentFile();
                }
                // getParentFile is null at the filesystem root, and exists() skips an entry
                // removed since the list was built.
                if (selectedFile != null && selectedFile.exists()) {
                    if (selectedFile.isDirectory()) {
                        dir = selectedFile;
                        changeFolder();
                    } else {
                        fileNameEditText.setText(selectedFile.getName());
                    }
                }
            }
        });
    }

    private FileObserver createFileObserver(String path) {

        return new FileObserver(path, FileObserver.CREATE | FileObserver.DELETE | FileObserver.MOVED_FROM
                | FileObserver.MOVED_TO) {
            // FileObserver delivers events on its own thread, so the refresh is posted to the UI
            // thread. The event kind and path are ignored: every event re-lists the whole folder.
            public void onEvent(int event, String path) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        changeFolder();
                    }
                });
            }

        };
    }

    @Override
    public void onPause() {
        super.onPause();
        // Watching pauses with the screen and resumes on return; before the first listing there is
        // no observer to pause.
        if (fileObserver != null) {
            fileObserver.stopWatching();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (fileObserver != null) {
            fileObserver.startWatching();
        }
    }

    public void close_onClick(View view) {
        finish();
    }

    public void clear_onClick(View view) {
        fileNameEditText.setText("");
    }

    public void select_onClick(View view) {
        String fileName = fileNameEditText.getText().toString();
        // Only an empty box is rejected; a name made of spaces passes through.
        if (fileName.isEmpty()) {
            Toast.makeText(this, getString(R.string.activity_file_select_nofile), Toast.LENGTH_LONG)
                    .show();
        } else {
            // The typed name is resolved against the current folder, so a name containing
            // separators points into a subfolder.
            File selectedFile = new File(dir, fileName);
            final String fullFileName = selectedFile.getAbsolutePath();
            // Confirmation is needed only when the file already exists and the caller asked for
            // creation; otherwise the path returns at once, whether or not the file exists.
            if (selectedFile.exists() && getIntent().hasExtra(CREATE_FILE)) {
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.app_name))
                        .setIcon(R.drawable.ic_warning_128)
                        .setMessage(getString(R.string.activity_file_select_create, fullFileName))
                        .setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                selectResult(fullFileName);
                            }
                        }).setNegativeButton(R.string.alert_dialog_no, null)
                        .show();

            } else {
                selectResult(fullFileName);
            }

        }
    }

    /**
     * Hands the path back with RESULT_OK and closes; leaving by the close button or back gives the
     * caller RESULT_CANCELED with no data.
     */
    private void selectResult(String fileName) {
        Intent i = new Intent();
        i.putExtra(FILE_NAME_INTENT, fileName);
        setResult(RESULT_OK, i);
        finish();
    }

    // FileListAdapter for listView
    private class FileListAdapter extends ArrayAdapter<File> {

        public FileListAdapter() {
            super(FileSelectActivity.this, R.layout.item_file_select, new ArrayList<File>());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Make sure we have a view to work with (may have been given null)
            View itemView = convertView;
            if (itemView == null) {
                itemView = getLayoutInflater().inflate(
                        R.layout.item_file_select, parent, false);
            }

            File currentFile = adapter.getItem(position);
            TextView nameView = (TextView) itemView.findViewById(R.id.nameView);
            nameView.setText(currentFile.getName());

            // Folders and files get different icons beside the name; row views are reused, so the
            // icon is set again on every call.
            if (currentFile.isDirectory()) {
                nameView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_folder_96, 0, 0, 0);
            } else {
                nameView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_file_96, 0, 0, 0);
            }

            return itemView;
        }
    }
}
