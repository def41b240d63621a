/*
 * Stand-in for the directory chooser library's DirectoryChooserFragment (net.rdrei.android.dirchooser;
 * no served version fits): a dialog built in code showing the current folder and its subfolders (for
 * Import also its .csv files). ".." goes up, a folder tap enters it. Import answers with the tapped
 * .csv file, Export/Browse with the current folder ("Auswählen"); "Abbrechen" cancels. The answer goes
 * to the activity, which implements OnFragmentInteractionListener.
 */
package net.rdrei.android.dirchooser;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DirectoryChooserFragment extends DialogFragment {

    public interface OnFragmentInteractionListener {
        /** path: the current folder; selectedPath: the chosen folder, or for Import the chosen .csv file. */
        void onSelectDirectory(String path, String action, String selectedPath);

        void onCancelChooser();
    }

    private static final String ARG_NEW_DIRECTORY_NAME = "NEW_DIRECTORY_NAME";
    private static final String ARG_INITIAL_DIRECTORY = "INITIAL_DIRECTORY";
    /** The value of the app's Constants.ImportAction. */
    private static final String IMPORT = "Import";

    private String action = "";
    private File current;
    private final List<File> entries = new ArrayList<>();
    private OnFragmentInteractionListener listener;
    private TextView pathView;
    private ArrayAdapter<String> adapter;

    /**
     * newDirectoryName: a name for a new folder (this stand-in creates none); initialDirectory: where
     * the chooser starts, null for the external storage.
     */
    public static DirectoryChooserFragment newInstance(String newDirectoryName, String initialDirectory) {
        DirectoryChooserFragment fragment = new DirectoryChooserFragment();
        Bundle args = new Bundle();
        args.putString(ARG_NEW_DIRECTORY_NAME, newDirectoryName);
        args.putString(ARG_INITIAL_DIRECTORY, initialDirectory);
        fragment.setArguments(args);
        return fragment;
    }

    /** "Export", "Import" or "Browse"; passed back unchanged to onSelectDirectory. */
    public void setAction(String action) {
        this.action = action;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        listener = (OnFragmentInteractionListener) context;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = requireContext();
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        pathView = new TextView(context);
        pathView.setPadding(pad, pad, pad, pad / 2);
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ListView listView = new ListView(context);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            File file = entries.get(position);
            if (file.isDirectory()) {
                enter(file);
            } else {
                listener.onSelectDirectory(current.getPath(), action, file.getPath());
                dismiss();
            }
        });
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(pathView);
        layout.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        String initial = requireArguments().getString(ARG_INITIAL_DIRECTORY);
        enter(initial != null ? new File(initial) : Environment.getExternalStorageDirectory());

        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(IMPORT.equals(action) ? "CSV-Datei auswählen" : "Ordner auswählen")
                .setView(layout)
                .setNegativeButton("Abbrechen", (dialog, which) -> listener.onCancelChooser());
        if (!IMPORT.equals(action)) {
            builder.setPositiveButton("Auswählen", (dialog, which) -> {
                listener.onSelectDirectory(current.getPath(), action, current.getPath());
                dismiss();
            });
        }
        return builder.create();
    }

    /** Lists ".." (if there is a parent), the subfolders and, for Import, the .csv files of folder. */
    private void enter(File folder) {
        current = folder;
        pathView.setText(folder.getPath());
        entries.clear();
        adapter.clear();
        File parent = folder.getParentFile();
        if (parent != null) {
            entries.add(parent);
            adapter.add("..");
        }
        File[] files = folder.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                if (file.isDirectory()) {
                    entries.add(file);
                    adapter.add(file.getName() + "/");
                } else if (IMPORT.equals(action) && file.getName().endsWith(".csv")) {
                    entries.add(file);
                    adapter.add(file.getName());
                }
            }
        }
    }
}
