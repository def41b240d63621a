/*
 * Feeds a ListView with one row_view_search row per WordsDTO, showing its word text. Inflated rows
 * are reused through a tag-held holder, so findViewById runs once per row view. The list can be
 * replaced through updateData.
 */
package de.landano.dgs.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.landano.dgs.R;
import de.landano.dgs.dto.WordsDTO;

import java.util.ArrayList;
import java.util.List;

public class WordListAdapter extends BaseAdapter {

    ArrayList<WordsDTO> wordList;
    Context mContext;

    public WordListAdapter(final Context context, ArrayList<WordsDTO> wordList) {
        this.wordList = wordList;
        this.mContext = context;
    }

    @Override
    public int getCount() {
        return wordList.size();
    }

    @Override
    public Object getItem(final int position) {
        // A null or empty list returns the Integer 0 instead of a word.
        if (wordList != null && !wordList.isEmpty()) {
            return wordList.get(position);
        } else {
            return 0;
        }
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    /**
     * Replaces the list reference without calling notifyDataSetChanged; the caller has to do that.
     */
    public void updateData(ArrayList<WordsDTO> wordlist) {
        this.wordList = wordlist;
    }

    /**
     * Casts the given List to ArrayList, so passing any other List type throws ClassCastException.
     */
    public void updateData(List<WordsDTO> wordlist) {
        wordList = (ArrayList<WordsDTO>) wordlist;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        viewHolder viewholder;

        // A row is inflated only when none is offered for reuse; otherwise its stored holder is
        // read back from the tag.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.row_view_search, null);
            viewholder = new viewHolder();
            viewholder.wordNameTv = (TextView) convertView
                    .findViewById(R.id.row_search_title);
            convertView.setTag(viewholder);
        } else {
            viewholder = (viewHolder) convertView.getTag();
        }
        WordsDTO wordsDTO = wordList.get(position);
        viewholder.wordNameTv.setText(wordsDTO.word);

        return convertView;
    }

    /**
     * Caches the title view of one inflated row.
     */
    static class viewHolder {
        TextView wordNameTv;
    }
}
