/*
 * Drives a drag-sortable list of the words in one learning list. Each row has a checkbox for
 * selection, a switch for the word's active status and a drag-handle image. Selection is tracked
 * twice: in adapterPosition as row positions and in the static selectedItems map keyed by clip_id.
 * The hosting LearningListDetailsActivity's selectAllState can force both on or off while rows are
 * bound. Tapping a row rebuilds the static wordsListStatic from the active words only and opens
 * VideoScreenActivity at that word. If the clip is not on disk, it first downloads the clip and
 * continues in onStartDownload. Two snapshots of the list let the view switch between construction
 * order and alphabetical order.
 */
package de.landano.dgs.adapters;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.util.Pair;

import com.woxthebox.draglistview.DragItemAdapter;

import de.landano.dgs.R;
import de.landano.dgs.activities.LearningListDetailsActivity;
import de.landano.dgs.activities.VideoScreenActivity;
import de.landano.dgs.asynctask.DownloadSingleFile_Task;
import de.landano.dgs.configuration.LocalPreferences;
import de.landano.dgs.dto.WordsDTO;
import de.landano.dgs.interfaces.DownloadListener;
import de.landano.dgs.service.TaskRunner;
import de.landano.dgs.utils.Constants;
import de.landano.dgs.utils.FileUtils;
import de.landano.dgs.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class LearningListDetailsAdapter extends DragItemAdapter<Pair<Long, WordsDTO>, LearningListDetailsAdapter.HistoryViewHolder> implements DownloadListener {

    /**
     * Static, so it is shared by every instance and emptied by each new constructor call; maps
     * clip_id to word and is handed whole to the activity's startDeleteActionMode on every
     * checkbox click.
     */
    public static HashMap<String, WordsDTO> selectedItems;
    String TAG = "LearningAdapter";
    /**
     * Holds row positions as strings with a trailing space, e.g. position 3 is stored as "3 ";
     * every add, remove and lookup must use that same form.
     */
    public ArrayList<String> adapterPosition = new ArrayList<>();
    /**
     * Index of the tapped word within wordsListStatic, not within wordList; read later by
     * goToVideoScreen and passed to showAlerttoDownload.
     */
    int selectedPosition;
    Context activity;
    String action;
    /**
     * Static list of active words in wordList order, rebuilt on every row tap; the Position extra
     * sent to the video screen indexes into it.
     */
    public static ArrayList<WordsDTO> wordsListStatic = new ArrayList<>();
    private int mLayoutId;
    private int mGrabHandleId;
    private boolean mDragOnLongPress;


    /**
     * The list passed to the constructor; refreshAdapterList and setAdapterAlphabeticalList empty
     * and refill this same list object in place.
     */
    ArrayList<Pair<Long, WordsDTO>> wordList;
    /**
     * Copy taken at construction and sorted in place by word each time the alphabetical view is
     * applied.
     */
    private ArrayList<Pair<Long, WordsDTO>> wordListAlpha;
    /**
     * Copy taken at construction that keeps the original order for refreshAdapterList.
     */
    private ArrayList<Pair<Long, WordsDTO>> wordListManual;


    /**
     * Resets both static collections, so a new adapter starts with no selection. Stable ids come
     * from getItemId, which uses each pair's first value.
     */
    public LearningListDetailsAdapter(Context ctx, ArrayList<Pair<Long, WordsDTO>> wordlist, String Action, int layoutId, int grabHandleId, boolean dragOnLongPress) {
        activity = ctx;
        wordList = wordlist;
        wordsListStatic = new ArrayList<>();
        selectedItems = new HashMap<>();
        action = Action;
        mLayoutId = layoutId;
        mGrabHandleId = grabHandleId;
        mDragOnLongPress = dragOnLongPress;
        setHasStableIds(true);
        setItemList(wordlist);
        wordListAlpha = new ArrayList<>();
        wordListManual = new ArrayList<>();
        wordListAlpha.addAll(wordlist);
        wordListManual.addAll(wordlist);

    }


    /**
     * Turns each stored string back into an int by dropping spaces, e.g. "4 " becomes 4. It
     * removes those rows and then clears the position list; selectedItems is left as it is.
     */
    public void removeSelectedItemsFromAdapter() {
        ArrayList<Integer> positions = new ArrayList<>();
        for (int i = 0; i < adapterPosition.size(); i++) {
            positions.add(Integer.parseInt(adapterPosition.get(i).replaceAll(" ", "")));
        }
        // remove from the highest position down so earlier removals don't shift later ones
        Collections.sort(positions, Collections.reverseOrder());
        for (int pos : positions) {
            removeItem(pos);
        }
        adapterPosition.clear();
    }


    @Override
    public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(mLayoutId, parent, false);
        return new HistoryViewHolder(view);
    }


    @Override
    public long getItemId(int position) {
        // With stable ids on, each pair's first value has to be unique across the list.
        return mItemList.get(position).first;
    }

    @Override
    public void onBindViewHolder(final HistoryViewHolder holder, final int position) {
        super.onBindViewHolder(holder, position);
        // Reads the word straight from the drag adapter's item list at the bound position.
        final WordsDTO currentWordDTO = mItemList.get(position).second;
        holder.title.setText(currentWordDTO.word);

        // selectAllState 0 selects each row as it is bound and 1 deselects it; any other value
        // shows whatever selectedItems already holds. For example, in state 0 binding position 2
        // adds "2 " only once, however often the row is rebound.
        if (LearningListDetailsActivity.selectAllState == 0) {
            holder.cb.setChecked(true);
            holder.switchActive.setVisibility(View.VISIBLE);
            holder.imageView.setVisibility(View.GONE);
            if (!adapterPosition.contains(position + " ")) {
                adapterPosition.add(position + " ");
            }
            if (!selectedItems.containsKey(currentWordDTO.clip_id)) {
                selectedItems.put(currentWordDTO.clip_id, currentWordDTO);
            }
        } else if (LearningListDetailsActivity.selectAllState == 1) {
            holder.cb.setChecked(false);
            holder.imageView.setVisibility(View.VISIBLE);
            holder.switchActive.setVisibility(View.GONE);
            if (adapterPosition.contains(position + " ")) {
                adapterPosition.remove(position + " ");
            }
            if (selectedItems.containsKey(currentWordDTO.clip_id)) {
                selectedItems.remove(currentWordDTO.clip_id);
            }
        } else {
            if (selectedItems.containsKey(currentWordDTO.clip_id)) {
                holder.switchActive.setVisibility(View.VISIBLE);
                holder.imageView.setVisibility(View.GONE);
                holder.cb.setChecked(true);
            } else {
                holder.cb.setChecked(false);
                holder.imageView.setVisibility(View.VISIBLE);
                holder.switchActive.setVisibility(View.GONE);
            }
        }

        // With at least one word selected the drag image is hidden; the sort-order check further
        // down sets its final visibility.
        if (selectedItems.size() >= 1) {
            holder.imageView.setVisibility(View.GONE);
        } else
            holder.imageView.setVisibility(View.VISIBLE);
        // a recycled row still holds the listener of the word it showed before
        holder.switchActive.setOnCheckedChangeListener(null);
        // Status 0 greys the row and disables it, so tapping it does not play the word; any other
        // status shows it white and enabled. If the cast or lookup throws, the stack trace is
        // printed and the row keeps its earlier switch state and background.
        int status = 0;
        try {
            status = ((LearningListDetailsActivity) activity).getStatusOfList(currentWordDTO.clip_id);
            if (status == 0) {
                holder.switchActive.setChecked(false);
                holder.rl.setBackgroundResource(R.color.LightGrey);
                holder.rl.setEnabled(false);
            } else {
                holder.switchActive.setChecked(true);
                holder.rl.setBackgroundResource(R.color.white);
                holder.rl.setEnabled(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The drag image ends up visible only in alphabetical sort order.
        if (LocalPreferences.isAlphbeticalSortOrder())
            holder.imageView.setVisibility(View.VISIBLE);
        else
            holder.imageView.setVisibility(View.GONE);


        // The listener keeps the position this row had when it was bound. It adds or removes both
        // the position string and the word, then hands the whole selection map to the activity.
        holder.cb.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (holder.cb.isChecked()) {
                    holder.switchActive.setVisibility(View.VISIBLE);
                    holder.imageView.setVisibility(View.GONE);
                    adapterPosition.add(position + " ");
                    selectedItems.put(currentWordDTO.clip_id, currentWordDTO);

                } else {
                    adapterPosition.remove(position + " ");
                    selectedItems.remove(currentWordDTO.clip_id);
                    holder.switchActive.setVisibility(View.GONE);
                    holder.imageView.setVisibility(View.VISIBLE);
                }
                Utils.showLog(activity, "Size: " + selectedItems.size());
                ((LearningListDetailsActivity) activity).startDeleteActionMode(selectedItems, currentWordDTO.clip_id);
            }
        });


        // Stores 1 for on and 0 for off in the shared Constants.isActive, then passes that value
        // with this word's clip_id. The row is bound again, so a word switched off is greyed and
        // no longer tapped to play.
        holder.switchActive.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView.isChecked())
                    Constants.isActive = 1;    //Active
                else
                    Constants.isActive = 0;    //InActive
                ((LearningListDetailsActivity) activity).updateLearningListWordStatus(currentWordDTO.clip_id, Constants.isActive);
                notifyItemChanged(holder.getAdapterPosition());

            }
        });


        // For example, if the list has positions 0 to 3, word 1 is inactive and position 3 is
        // tapped, the loop builds [word0, word2, word3] and lowers selectedPosition from 3 to 2,
        // which again points at word3.
        holder.rl.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Utils.showLog("Video clicked");
                selectedPosition = position;
                if (wordsListStatic != null) {
                    wordsListStatic.clear();
                }
                wordsListStatic = new ArrayList<>();
                for (int i = 0; i < wordList.size(); i++) {

                    Pair<Long, WordsDTO> pair = wordList.get(i);

                    int status = ((LearningListDetailsActivity) activity).getStatusOfList(pair.second.clip_id);
                    if (status == 1) {
                        wordsListStatic.add(pair.second);
                    } else {
                        // inactive words before the clicked one shift its index in the playable list
                        if (i < position) {
                            selectedPosition--;

                        }
                    }
                }
                Log.d(TAG, "wordsLit" + wordsListStatic.size());
                // A result of "fail" means the clip is not on disk and starts a download; any
                // other result opens the video at once.
                if (FileUtils.getVideoPath_IsDownloaded(activity, wordsListStatic.get(selectedPosition).package_id, wordsListStatic.get(selectedPosition).clip_id).equals("fail")) {
                    showAlerttoDownload(selectedPosition);
                } else {
                    goToVideoScreen();
                }

            }
        });


    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<Pair<Long, WordsDTO>> getAdapterList() {
        return wordList;
    }

    /**
     * Restores the order captured at construction and redraws every row.
     */
    public void refreshAdapterList() {
        wordList.clear();
        wordList.addAll(wordListManual);
        notifyDataSetChanged();
    }

    /**
     * Orders words by a case-insensitive comparison, so "apfel" comes before "Baum"; the sort is
     * done on the stored copy, which stays sorted afterwards.
     */
    public void setAdapterAlphabeticalList() {
        wordList.clear();
        Collections.sort(wordListAlpha, new Comparator<Pair<Long, WordsDTO>>() {

            @Override
            public int compare(Pair<Long, WordsDTO>  f1, Pair<Long, WordsDTO>  f2) {
                return f1.second.word.compareToIgnoreCase(f2.second.word);
            }
        });
        wordList.addAll(wordListAlpha);
        notifyDataSetChanged();
    }


    /**
     * Position is an index into wordsListStatic as it was built by the last row tap.
     */
    protected void goToVideoScreen() {
        Intent intent = new Intent(activity, VideoScreenActivity.class);
        intent.putExtra("Action", action);
        intent.putExtra("From", "LearningList");
        intent.putExtra("Position", selectedPosition);
        activity.startActivity(intent);
        ((LearningListDetailsActivity) activity).overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
    }

    /**
     * With a network connection it downloads the clip of wordsListStatic[position] in the
     * background and passes this adapter as the listener, so the result arrives in
     * onStartDownload. Without a network it only shows the error dialog.
     */
    private void showAlerttoDownload(int position) {
        if (Utils.isNetworkAvailable(activity)) {
            new TaskRunner().executeAsync(new DownloadSingleFile_Task(activity, wordsListStatic.get(position), "", this));

        } else {
            Utils.showNetworkErrorDialog(activity);
        }

    }

    /**
     * A false result shows the network error dialog instead of opening the video.
     */
    @Override
    public void onStartDownload(boolean download) {
        // Opens the video screen once the clip is downloaded.
        if (download)
            goToVideoScreen();
        else
            Utils.showNetworkErrorDialog(activity);
    }


    /**
     * Hands the grab-handle id and the drag-on-long-press flag to the drag library's holder. The
     * checkbox starts unchecked, and onBindViewHolder sets its real state.
     */
    public class HistoryViewHolder extends DragItemAdapter.ViewHolder {
        TextView title;
        CheckBox cb;
        RelativeLayout rl;
        ImageView imageView;
        Switch switchActive;

        public HistoryViewHolder(final View v) {
            super(v, mGrabHandleId, mDragOnLongPress);
            imageView = v.findViewById(R.id.iv_draggable);
            title = v.findViewById(R.id.history_title);
            cb = v.findViewById(R.id.history_checkBox);
            cb.setChecked(false);
            rl = v.findViewById(R.id.history_relative);
            switchActive = v.findViewById(R.id.switch_active);
        }

        @Override
        public void onItemClicked(View view) {
        }

        @Override
        public boolean onItemLongClicked(View view) {
            // Returning true reports the long click as handled.
            return true;
        }


    }

}
