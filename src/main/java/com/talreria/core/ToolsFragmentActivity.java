package com.talreria.core;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.core.content.FileProvider;

import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.DownloadedFile;
import com.talreria.core.resources.DownloadManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The briefcase. Its one tool, "Documents" (the "toolsActionParam" extra; the briefcase opens it
 * without one), lists the downloaded files; a tap opens the file in an app that views its type.
 */
public class ToolsFragmentActivity extends MVLBaseAppActivity {

    private static final String TAG = "ToolsFragmentActivity";
    static final String FILE_PROVIDER_AUTHORITY = "com.talreria.core.files";

    private List<DownloadedFile> downloadedFiles = new ArrayList<DownloadedFile>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tools);
        getApplicationConfiguration();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getBaseAppActivityHelper().onResume();
        String action = getIntent().getStringExtra("toolsActionParam");
        if (action == null || action.equals("Documents")) {
            showDocuments();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        getBaseAppActivityHelper().onPause();
    }

    @Override
    public void initUI(ApplicationConfiguration applicationConfiguration) throws Exception {
    }

    /**
     * Re-read on every resume, so files finished in the meantime show up.
     */
    private void showDocuments() {
        downloadedFiles = DownloadManager.getInstance(this).getDownloadedFiles();
        List<String> names = new ArrayList<String>();
        for (DownloadedFile downloadedFile : downloadedFiles) {
            names.add(Uri.parse(downloadedFile.getPath()).getLastPathSegment());
        }
        ListView list = (ListView) findViewById(R.id.toolsList);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openFile(downloadedFiles.get(position));
            }
        });
    }

    /**
     * The DownloadManager keeps each file in the files directory under its file name; it is
     * handed out through the FileProvider with read permission.
     */
    private void openFile(DownloadedFile downloadedFile) {
        File file = new File(getFilesDir(), downloadedFile.getFileName());
        try {
            Uri uri = FileProvider.getUriForFile(this, FILE_PROVIDER_AUTHORITY, file);
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(downloadedFile.getPath()));
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, type);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "open " + file, e);
        }
    }
}
