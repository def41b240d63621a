/*
 * Binds a list of words to history rows, each showing the word's text and a checkbox. Checkbox
 * taps add or remove the word in a static selection map keyed by clip_id, and tell the hosting
 * HistoryActivity to start its delete action mode. Row taps copy the list into the static
 * wordsListStatic, then open VideoScreenActivity with the tapped position if the clip is on disk.
 * If the clip is not on disk and the network is up, a DownloadSingleFile_Task fetches it first and
 * reports back through onStartDownload. The context must be a HistoryActivity, since both click
 * paths cast it.
 */
package de.landano.dgs.adapters;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import de.landano.dgs.R;
import de.landano.dgs.activities.HistoryActivity;
import de.landano.dgs.activities.VideoScreenActivity;
import de.landano.dgs.asynctask.DownloadSingleFile_Task;
import de.landano.dgs.dto.WordsDTO;
import de.landano.dgs.interfaces.DownloadListener;
import de.landano.dgs.service.TaskRunner;
import de.landano.dgs.utils.FileUtils;
import de.landano.dgs.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

public class HistoryAdapter extends BaseAdapter implements DownloadListener {

    String TAG = "HistoryAdapter";
    Context historyActivity;
    int selectedPosition;
    ArrayList<WordsDTO> wordList;
    /**
     * Shared selection keyed by clip_id; two words with the same clip_id occupy one entry. The
     * constructor replaces it, so building a new adapter drops any earlier selection.
     */
    public static HashMap<String, WordsDTO> selectedItems;
    /**
     * Static copy of the list in adapter order; the Position extra sent by goToVideoScreen indexes
     * into it.
     */
    public static ArrayList<WordsDTO> wordsListStatic = new ArrayList<>();
    String action;


    /**
     * The word list is kept by reference, while wordsListStatic gets a separate copy of its
     * elements.
     */
    public HistoryAdapter(Context historyActivity, ArrayList<WordsDTO> learningList, String action) {
        this.historyActivity = historyActivity;
        this.wordList = learningList;
        wordsListStatic = new ArrayList<>();
        wordsListStatic.addAll(wordList);
        selectedItems = new HashMap<>();
        this.action = action;

    }


    @Override
    public int getCount() {
        return (wordList.size());
    }

    @Override
    public long getItemId(int position) {
        // Row ids are simply the positions, so an id names a slot in the list rather than a
        // particular word.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }


    @Override
    public Object getItem(int position) {
        return wordList.get(position);
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final WordsDTO currentWordDTO = wordList.get(position);

        // Recycled rows keep their holder in the view tag, so findViewById runs only when a row is
        // first inflated.
        final viewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) historyActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.row_view_history, null);
            holder = new viewHolder();
            holder.imageView = (ImageView) convertView.findViewById(R.id.iv_draggable);
            holder.imageView.setVisibility(View.GONE);
            holder.title = (TextView) convertView.findViewById(R.id.history_title);
            holder.cb = (CheckBox) convertView.findViewById(R.id.history_checkBox);
            holder.rl = (RelativeLayout) convertView.findViewById(R.id.history_relative);
            holder.switchActive = (Switch) convertView.findViewById(R.id.switch_active);
            holder.switchActive.setVisibility(View.GONE);
            holder.rl.setTag(position);
            convertView.setTag(holder);
        } else {
            holder = (viewHolder) convertView.getTag();
        }
        holder.title.setText(currentWordDTO.word);

        // The checked state is set on every bind, because a recycled row still shows the state of
        // the word it held before.
        if (selectedItems.containsKey(currentWordDTO.clip_id)) {
            holder.cb.setChecked(true);
        } else {
            holder.cb.setChecked(false);
        }
        // The listener is replaced on each bind so it captures this row's word and holder, not
        // those of the row's earlier use.
        holder.cb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (holder.cb.isChecked()) {
                    selectedItems.put(currentWordDTO.clip_id, currentWordDTO);
                } else {
                    selectedItems.remove(currentWordDTO.clip_id);
                }
                Utils.showLog(historyActivity, "Size: " + selectedItems.size());
                ((HistoryActivity) historyActivity).startDeleteActionMode(selectedItems, currentWordDTO.clip_id);
            }
        });

        //OnClick Event
        holder.rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Utils.showLog("Video clicked");
                // Stored in a field because goToVideoScreen and the later download callback both
                // read it.
                selectedPosition = position;

                if (wordsListStatic != null) {
                    wordsListStatic.clear();
                }

                wordsListStatic = new ArrayList<>();
                wordsListStatic.addAll(wordList);
                Log.d(TAG, " wordsListStatic " + wordsListStatic.size());

                // A result other than "fail" means the video is already stored; for example, a tap
                // on row 2 checks the package_id and clip_id of wordsListStatic entry 2.
                if (!FileUtils.getVideoPath_IsDownloaded(historyActivity, wordsListStatic.get(selectedPosition).package_id, wordsListStatic.get(selectedPosition).clip_id).equals("fail")) {
                    goToVideoScreen();

                } else {
                    showAlerttoDownload(selectedPosition);
                }

            }
        });

        return convertView;
    }


    /**
     * Sends the adapter's action, the "History" origin and the last tapped position to the video
     * screen, then plays a left-slide transition.
     */
    protected void goToVideoScreen() {
        Intent i = new Intent(historyActivity, VideoScreenActivity.class);
        i.putExtra("Action", action);
        i.putExtra("From", "History");
        i.putExtra("Position", selectedPosition);
        historyActivity.startActivity(i);
        ((HistoryActivity) historyActivity).overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
    }


    /**
     * With no network, only an error dialog appears and nothing is downloaded. Otherwise the task
     * gets this adapter as its listener, so the result arrives in onStartDownload.
     */
    private void showAlerttoDownload(int pos) {
        if (Utils.isNetworkAvailable(historyActivity)) {

            new TaskRunner().executeAsync(new DownloadSingleFile_Task(historyActivity, wordsListStatic.get(pos),"",this));

        } else {
            Utils.showNetworkErrorDialog(historyActivity);
        }
    }

    @Override
    public void onStartDownload(boolean isDownload) {
        if (isDownload)
            goToVideoScreen();
        else
            Utils.showNetworkErrorDialog(historyActivity);
    }

    /**
     * Caches the row's child views; the image and switch are hidden when the row is inflated.
     */
    static class viewHolder {

        protected ImageView imageView;
        protected TextView title;
        protected CheckBox cb;
        RelativeLayout rl;
        Switch switchActive;

    }
}
