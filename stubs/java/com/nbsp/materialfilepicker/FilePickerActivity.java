// Stand-in for the MaterialFilePicker library's screen: lists the matching files under a folder; a tap returns one.
package com.nbsp.materialfilepicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

public class FilePickerActivity extends Activity implements AdapterView.OnItemClickListener {

    static final String EXTRA_ROOT_PATH = "root_path";
    static final String EXTRA_FILTER = "filter";
    static final String EXTRA_HIDDEN_FILES = "hidden_files";
    public static final String RESULT_FILE_PATH = "result_file_path";

    private File root;
    private final List<String> paths = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        root = new File(getIntent().getStringExtra(EXTRA_ROOT_PATH));
        String filter = getIntent().getStringExtra(EXTRA_FILTER);
        collect(root, filter == null ? null : Pattern.compile(filter), getIntent().getBooleanExtra(EXTRA_HIDDEN_FILES, false));
        Collections.sort(paths);

        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, paths));
        listView.setOnItemClickListener(this);
        setContentView(listView);
        setTitle(root.getAbsolutePath());
    }

    /** Adds the paths, relative to the root, of the files in the folder and its subfolders whose names match. */
    private void collect(File folder, Pattern filter, boolean hiddenFiles) {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (!hiddenFiles && file.getName().startsWith(".")) {
                continue;
            }
            // Subfolders are walked here and never listed, so every matching file under the root
            // shows in one flat list; the library's picker instead lists one folder at a time for
            // the user to open.
            if (file.isDirectory()) {
                collect(file, filter, hiddenFiles);
            } else if (filter == null || filter.matcher(file.getName()).matches()) {
                paths.add(file.getAbsolutePath().substring(root.getAbsolutePath().length() + 1));
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        setResult(RESULT_OK, new Intent().putExtra(RESULT_FILE_PATH, new File(root, paths.get(position)).getAbsolutePath()));
        finish();
    }
}
