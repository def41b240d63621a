/*
 * Shows learning lists as rows with a title and a checkbox, in one of two modes chosen by action.
 * In "Add" mode the checkbox is hidden. A row tap stores wordsDTO in the tapped list through
 * DAO_Factory unless that list already holds its clip_id, then closes the hosting activity. In any
 * other mode a row tap opens LearningListDetailsActivity for that list. In that mode, checkbox
 * taps update the caller's selectedItems map, keyed by list _id, and report to
 * fragment.startActionMode. The map is the caller's own object, so changes made here are visible
 * to the fragment.
 */
package de.landano.dgs.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import de.landano.dgs.R;
import de.landano.dgs.activities.LearningListDetailsActivity;
import de.landano.dgs.database.DAO_Factory;
import de.landano.dgs.dto.LearningListDTO;
import de.landano.dgs.dto.LearningListDetailsDTO;
import de.landano.dgs.dto.WordsDTO;
import de.landano.dgs.fragments.LearningListFragment;
import de.landano.dgs.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

public class LearningListAdapter extends BaseAdapter {

    LearningListFragment fragment;
    ArrayList<LearningListDTO> learningList;
    String action;
    WordsDTO wordsDTO;
    HashMap<Integer, LearningListDTO> selectedItems;
    /**
     * A single details object is filled again on each "Add" tap rather than created per tap.
     */
    LearningListDetailsDTO wordsLearningListDTO = new LearningListDetailsDTO();
    /**
     * Public static flag; it is not read or written inside this adapter.
     */
    public static boolean isSorted;
    boolean isRecordPresent=false;
    ArrayList<WordsDTO> tempWordList = new ArrayList<>();
    SearchView search_menu;
    ArrayList<LearningListDetailsDTO> wordsLearningList;
    DAO_Factory dao_factory;
    /**
     * Id of the list whose row was tapped most recently, set at the start of each row click.
     */
    int _id;

    /**
     * The fragment must be attached when this runs, since the DAO is built from
     * fragment.getActivity().
     */
    public LearningListAdapter(LearningListFragment fragment, ArrayList<LearningListDTO> learningList, String action, WordsDTO wordsDTO, HashMap<Integer, LearningListDTO> selectedItems) {
        this.fragment = fragment;
        this.learningList = learningList;
        this.action = action;
        this.wordsDTO = wordsDTO;
        this.selectedItems = selectedItems;
        wordsLearningList=new ArrayList<>();
        dao_factory = new DAO_Factory(fragment.getActivity());
        tempWordList = new ArrayList<>();

    }


    @Override
    public int getCount() {
        return (learningList.size());
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object getItem(int position) {
        return learningList.get(position);
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final LearningListDTO currentDTO = learningList.get(position);

        final viewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.row_view_learninglist, null);
            holder = new viewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.row_view_learninglist_title);
            holder.cb = (CheckBox) convertView.findViewById(R.id.learningList_checkBox);
            holder.rl = (RelativeLayout) convertView.findViewById(R.id.row_view_learninglist_relativeLayout);
            convertView.setTag(holder);
        } else {
            holder = (viewHolder) convertView.getTag();
        }
        convertView.setTag(holder);

        // The action is compared with equals, so it must not be null. Only the exact string "Add"
        // hides the checkbox; any other value shows it.
        if (action.equals("Add")){
            holder.cb.setVisibility(View.GONE);
        } else {
            holder.cb.setVisibility(View.VISIBLE);
        }
        holder.title.setText(learningList.get(position).name);


        // Re-applied on every bind, because recycled rows keep their previous checkbox state.
        if (selectedItems.containsKey(currentDTO._id)) {
            holder.cb.setChecked(true);
        } else {
            holder.cb.setChecked(false);
        }
        holder.cb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The containsKey checks make repeated taps harmless: adding an id already present
                // or removing an absent one leaves the map unchanged.
                if (holder.cb.isChecked()) {

                    if (!selectedItems.containsKey(currentDTO._id)) {
                        selectedItems.put(currentDTO._id, currentDTO);
                        Utils.showLog(fragment.getActivity(), "Add");
                        Utils.showLog(fragment.getActivity(), "Value of hashmap: " + currentDTO._id);
                    }
                } else {
                    if (selectedItems.containsKey(currentDTO._id)) {
                        Utils.showLog(fragment.getActivity(), "Remove");
                        selectedItems.remove(currentDTO._id);
                    }
                }
                Utils.showLog(fragment.getActivity(), "Size: " + selectedItems.size());
                // The fragment receives the updated shared map together with the id of the row
                // just toggled.
                fragment.startActionMode(selectedItems,learningList.get(position)._id);

            }
        });


        holder.rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _id=learningList.get(position)._id;
                tempWordList.clear();
                if (action.equals("Add")){

                    // The new entry links the word's clip_id, package_id and word text to the
                    // tapped list through parent_id.
                    wordsLearningListDTO.gesture_id=wordsDTO.clip_id;
                    wordsLearningListDTO.package_id=wordsDTO.package_id;
                    wordsLearningListDTO.wordlist_id=wordsDTO.word;
                    wordsLearningListDTO.parent_id=_id;

                    ArrayList<LearningListDetailsDTO> list = dao_factory.getWordsLearningList(_id);
                    // The new word's index is the current number of entries in the list, so it
                    // goes at the end; a list with 3 words gives index_list 3.
                    wordsLearningListDTO.index_list = list.size();

                    // Looks for an existing entry whose gesture_id equals the word's clip_id, to
                    // avoid storing the same gesture twice.
                    for (int i = 0; i < list.size(); i++) {

                        if (list.get(i).gesture_id.equals(wordsDTO.clip_id)) {
                            isRecordPresent = true;
                        }
                    }
                    if(!isRecordPresent){
                        dao_factory.addWordsToLearningList(wordsLearningListDTO);
                        Utils.showToast(fragment.getActivity(), fragment.getResources().getString(R.string.add_to_list));
                    }else
                    {
                        Utils.showToast(fragment.getActivity(), fragment.getResources().getString(R.string.already_in_list));
                    }
                    // The hosting activity is finished whether or not the word was stored, and it
                    // closes with a right-slide transition.
                    fragment.getActivity().finish();
                    fragment.getActivity().overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
                } else {

                    Intent intent = new Intent(fragment.getActivity(), LearningListDetailsActivity.class);
                    // Sets the details screen's static select-all state to -1 before that screen
                    // starts.
                    LearningListDetailsActivity.selectAllState=-1;
                    intent.putExtra("JumpKey", "LearningList");
                    intent.putExtra("Title", holder.title.getText().toString());
                    // The details screen receives the list id, its displayed title and the
                    // "LearningList" jump key.
                    intent.putExtra("ParentId", _id);

                    fragment.startActivity(intent);
                    fragment.getActivity().overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

                }

            }
        });

        return convertView;
    }

    static class viewHolder {
        protected TextView title;
        protected CheckBox cb;
        RelativeLayout rl;

    }
}
