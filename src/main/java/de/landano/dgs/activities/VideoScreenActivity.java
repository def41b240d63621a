/*
 * Plays a list of video clips picked by the screen that launched it, moving forward, backward or
 * at random through the list, decrypting each clip into a temp file before it plays, and recording
 * every played word in a stored history. onCreate takes the list by reference from a static list
 * chosen by the "From" extra. The prev, next and shuffle controls move position, then
 * playNextVideo, playPreviousVideo and commonPlay decide whether to play, download, skip or
 * restore. playVideo_Uri finds or builds the temp file, through PlayVideoAsync when decryption is
 * needed, and playVideo plays it in the VideoView or hands it to an external app before calling
 * storeHistory. tempPos holds the index last played and is what failed moves fall back to.
 */
package de.landano.dgs.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import de.landano.dgs.R;
import de.landano.dgs.adapters.HistoryAdapter;
import de.landano.dgs.adapters.LearningListDetailsAdapter;
import de.landano.dgs.asynctask.DownloadSingleFile_Task;
import de.landano.dgs.configuration.LocalPreferences;
import de.landano.dgs.dto.WordsDTO;
import de.landano.dgs.fragments.ListFragment_New;
import de.landano.dgs.interfaces.DownloadDialogInterface;
import de.landano.dgs.interfaces.DownloadListener;
import de.landano.dgs.service.TaskRunner;
import de.landano.dgs.utils.FileUtils;
import de.landano.dgs.utils.Utils;
import de.landano.dgs.views.CustomTextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Random;

public class VideoScreenActivity extends BaseActivity implements DownloadDialogInterface,DownloadListener{
    private Button mButtonShuffle;
    private VideoView mVideoview;
    private RelativeLayout mRelativeLayout;
    private TextView title;
    private Button show_title;
    private Button prev;
    private Button next;
    private Button addToLearningList;
    private ImageView btn_play;
    private ProgressDialog dialog;

    private ArrayList<WordsDTO> wordList;
    /**
     * Word history keyed by clip_id; LinkedHashMap insertion order is the play order, so the most
     * recently played word is last. storeHistory replaces it with the stored copy each time.
     */
    private LinkedHashMap<String, WordsDTO> wordListMap = new LinkedHashMap<>();

    /**
     * Index into wordList of the clip being selected. Buttons change it before a playable clip is
     * known, so it may briefly be -1 or totalSize until it is reset to tempPos.
     */
    int position;
    /**
     * List size taken when the list is loaded; the bounds checks in playNextVideo and
     * setBtnVisibility use it, while shuffleVideo reads wordList.size() directly.
     */
    int totalSize;
    /**
     * Set by the tap-to-pause listener; while true, the play button resumes the paused clip
     * instead of loading it again.
     */
    boolean isPause = false;
    private String navigate_From = "";
    WordsDTO wordDtoFromBundle = null;
    /**
     * True once the user has revealed the title of the current clip; prev and next clear it, and
     * the rebuild after rotation reads it to keep the title shown.
     */
    private boolean buttonLayoutSet = false;
    boolean isTitleShown;
    boolean isLooping;
    /**
     * Path of the decrypted temp file. It is written by playVideo_Uri or by PlayVideoAsync on a
     * background thread, and playVideo reads it.
     */
    String finalUri;
    /**
     * True means sequence mode. It is the inverse of the shuffle button's selected state and
     * outlives the button, so a rotation can restore it.
     */
    boolean stateSelected = true;
    /**
     * Set when a clip is handed to an external player, so that the next onResume closes this
     * screen.
     */
    boolean isExternalPlayerSelected = false;
    private int REQUEST_CODE = 200;
    String action;
    private String TAG = "VideoScreenActivity ";
    /**
     * Index of the clip last passed to the internal player; moves that find nothing to play put
     * position back to this value.
     */
    int tempPos;
    private LayoutInflater layoutInflater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBaseContentView(R.layout.activity_video_screen);

        initViews();
        LocalPreferences.Init(VideoScreenActivity.this);
        isLooping=LocalPreferences.getSharedPrefLoopValue();
        isTitleShown=LocalPreferences.getSharedPrefTitleValue();
        // The launching intent must carry extras with Position, From and Action, because From and
        // Action are compared with equals right away.
        position=getIntent().getExtras().getInt("Position");
        navigate_From=getIntent().getExtras().getString("From");
        // Lists from History, LearningList and Gebarden_search come from their screens' static
        // fields; any other From value uses the main static word list.
        if(navigate_From.equals("History"))
            wordList=HistoryAdapter.wordsListStatic;
        else if(navigate_From.equals("LearningList"))
            wordList=LearningListDetailsAdapter.wordsListStatic;
        else if(navigate_From.equals("Gebarden_search")) {
            wordList=ListFragment_New.searchWordList;
        }
        else
            wordList=ListFragment_New.wordsListStatic;

        totalSize = wordList.size();

        action = getIntent().getExtras().getString("Action");

        // False keeps the end of setUiOnOrientationChange from starting playback here; onResume
        // plays the first clip instead.
        setUiOnOrientationChange(false);

    }


    /**
     * Sets up the freshly found views and attaches all listeners. onCreate calls it, and so does
     * onConfigurationChanged after initViews has replaced every view; true then replays the
     * current clip, since the new VideoView holds nothing.
     */
    private void setUiOnOrientationChange(boolean isFromConfig) {

        getSupportActionBar().setTitle("Video");

        // onConfigurationChanged restores the button's selected state from stateSelected before
        // this runs, so the label matches the mode in use.
        if(mButtonShuffle.isSelected()) {
            mButtonShuffle.setText(R.string.random_play);
        } else{
            mButtonShuffle.setText(R.string.sequence);
        }

        if(!isTitleShown)
        {

            if (buttonLayoutSet) {
                show_title.setVisibility(View.GONE);

            } else{
                show_title.setVisibility(View.VISIBLE);

            }

        }
        else {
            show_title.setVisibility(View.GONE);
        }

        // Setting buttonLayoutSet lets a later rebuild, such as one after rotation, keep the
        // revealed title visible.
        show_title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                title.setVisibility(View.VISIBLE);
                show_title.setVisibility(View.GONE);

                buttonLayoutSet = true;
                setLearningListButtonCenter();
            }
        });
        addToLearningList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(VideoScreenActivity.this, LearningListActivity.class);
                intent.putExtra("action", "Add");
                intent.putExtra("word_dto", wordList.get(position));
                startActivity(intent);
                overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
            }
        });
        mButtonShuffle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Toggles the mode: from the start state (stateSelected true) one tap selects the
                // button and shows the random label, and a second tap returns to sequence.
                if(stateSelected){
                    mButtonShuffle.setText(R.string.random_play);
                    v.setPressed(true);
                    v.setSelected(true);
                    stateSelected=false;

                }
                else
                {
                    mButtonShuffle.setText(R.string.sequence);
                    v.setPressed(false);
                    v.setSelected(false);
                    stateSelected=true;
                }
            }
        });

        if(isTitleShown) {
            title.setVisibility(View.VISIBLE);
            show_title.setVisibility(View.GONE);
            setLearningListButtonCenter();
        } else {
            // a title the user has revealed stays shown
            title.setVisibility(buttonLayoutSet ? View.VISIBLE : View.GONE);
            show_title.setVisibility(buttonLayoutSet ? View.GONE : View.VISIBLE);

        }

        // Opened with Action "LearningList", the add-to-list button is hidden.
        if (action.equals("LearningList"))
            addToLearningList.setVisibility(View.GONE);
        else
            addToLearningList.setVisibility(View.VISIBLE);

        // A true standard value means the internal VideoView is used; otherwise the clip is
        // prepared at once and playVideo passes it to an external app.
        if(LocalPreferences.getSharedPrefStandardValue()) {
            mVideoview.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Looping replays the same finalUri through playVideo, which also moves the
                    // word to the end of the history again.
                    if (isLooping)
                        playVideo();
                    else {

                        btn_play.setVisibility(View.VISIBLE);
                        btn_play.setBackgroundResource(R.drawable.play);
                        btn_play.bringToFront();
                    }
                }
            });
            btn_play.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isPause) {
                        btn_play.setVisibility(View.INVISIBLE);
                        mVideoview.start();
                    } else {
                        playVideo();
                    }
                }
            });
        } else {
            Utils.showLog(" setUiOnOrientationChange else   ");
            playVideo_Uri();
        }
        // Tap-to-pause is attached only when looping is on; returning true consumes every touch on
        // the video.
        if(isLooping) {
            mVideoview.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    if (mVideoview.isPlaying()) {
                        mVideoview.pause();
                        btn_play.setVisibility(View.VISIBLE);
                        btn_play.setBackgroundResource(R.drawable.play);
                        btn_play.bringToFront();
                        isPause = true;
                    }
                    return true;
                }
            });
        }
        prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonLayoutSet = false;
                if (!isTitleShown) {
                    title.setVisibility(View.GONE);
                    show_title.setVisibility(View.VISIBLE);
                }
                // Stepping back happens before any check; playPreviousVideo may step further, or
                // put position back to tempPos if it runs below zero.
                position--;
                playPreviousVideo();
            }

        });

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonLayoutSet = false;
                if (!isTitleShown) {
                    title.setVisibility(View.GONE);
                    show_title.setVisibility(View.VISIBLE);
                }
                position++;
                playNextVideo();

            }

        });
        // Only a rotation replays here; the first start is played by onResume.
        if(LocalPreferences.getSharedPrefStandardValue()) {
            if (isFromConfig) {
                playVideo_Uri();
                Utils.showLog(" isFromConfig ");
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // finish() does not end this method, so with the internal player the rest of onResume
        // still runs.
        if(isExternalPlayerSelected ){
            this.finish();
        }
        if(LocalPreferences.getSharedPrefStandardValue()) {
            // When the shared list is empty, it is read again from the source named by From, and
            // totalSize and the add button are updated to match.
            if(wordList.size()==0) {
                navigate_From = getIntent().getExtras().getString("From");
                if (navigate_From.equals("History"))
                    wordList = HistoryAdapter.wordsListStatic;
                else if (navigate_From.equals("LearningList"))
                    wordList = LearningListDetailsAdapter.wordsListStatic;
                else if(navigate_From.equals("Gebarden_search")) {
                    wordList=ListFragment_New.searchWordList;
                }
                else
                    wordList = ListFragment_New.wordsListStatic;

                totalSize = wordList.size();

                action = getIntent().getExtras().getString("Action");

                if (action.equals("LearningList"))
                    addToLearningList.setVisibility(View.INVISIBLE);
                else
                    addToLearningList.setVisibility(View.VISIBLE);
            }
            setBtnVisibility();
            // Each resume with the internal player starts the current clip from the beginning.
            playVideo_Uri();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(dialog!=null && dialog.isShowing()){
            dialog.dismiss();
            dialog=null;
        }
        // Temp files made by decryption are deleted when the screen is destroyed.
        FileUtils.deleteTempVideoPackage(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Inflating the layout again replaces every view, so initViews and
        // setUiOnOrientationChange must run again to restore references and listeners.
        setBaseContentView(R.layout.activity_video_screen);
        Utils.showLog(" onConfigurationChanged ");
        initViews();
        mButtonShuffle.setSelected(!stateSelected); // the new button takes over the shuffle state
        setUiOnOrientationChange(true);

    }

    private void setLearningListButtonCenter() {

        if(Utils.isTablet(VideoScreenActivity.this))
            addToLearningList.setGravity(Gravity.CENTER);

    }

    private void initViews() {
        mRelativeLayout = (RelativeLayout) findViewById(R.id.videoViewLayout);
        mVideoview = (VideoView) findViewById(R.id.video_screen_video);
        btn_play = (ImageView) findViewById(R.id.btn_play);
        prev = (Button) findViewById(R.id.left);
        next = (Button) findViewById(R.id.right);
        // The view is looked up as a CustomTextView but kept in a TextView field.
        title = (CustomTextView) findViewById(R.id.video_title_textView);
        mButtonShuffle = (Button) findViewById(R.id.tv_shuffle_text);
        addToLearningList = (Button) findViewById(R.id.add_list);
        show_title = (Button) findViewById(R.id.show_text);
        title.setTypeface(Typeface.DEFAULT_BOLD);

        title.setTextColor(Color.BLACK);

    }

    /**
     * Expects position to be already incremented. Example with five clips while index 2 plays: if
     * clip 3 is not downloaded and clip 4 is, position goes 3, 4 and clip 4 plays; if both are
     * missing, position reaches 5, next is hidden and position returns to 2.
     */
    private void playNextVideo() {
        if (mButtonShuffle.isSelected()) {
            shuffleVideo();
        } else {
            if(position>=totalSize)
            {
                Utils.showLog(this, "Invalid Index");
                next.setVisibility(View.INVISIBLE);
                position = tempPos;
            }
            else
            {
                // "fail" is the value the download check gives when the clip is not stored
                // locally.
                if(!FileUtils.getVideoPath_IsDownloaded(this,wordList.get(position).package_id,wordList.get(position).clip_id).equals("fail"))
                    playVideo_Uri();
                else{
                    if(navigate_From.equals("Gebarden_search")){
                        // The download runs asynchronously and reports back through
                        // onStartDownload, which plays or restores position.
                        if (Utils.isNetworkAvailable(this))
                            new TaskRunner().executeAsync(new DownloadSingleFile_Task(VideoScreenActivity.this, wordList.get(position), "Gebarden_search", VideoScreenActivity.this));
                        else
                        {
                            // Going back by one undoes the step next made, which in sequence mode
                            // is the clip that was playing.
                            position=position-1;
                            Utils.showNetworkErrorDialog(this);
                        }
                    }
                    else
                    {
                        // Skip clips that are not downloaded
                        position++;
                        playNextVideo();
                        return; // the inner call has set the buttons
                    }
                }
                // Buttons follow the new position right away, before any background decryption or
                // download has finished.
                setBtnVisibility();
            }
        }

    }

    private void playPreviousVideo() {
        if (mButtonShuffle.isSelected()) {
            shuffleVideo();
        } else {
            commonPlay();
        }
    }



    /**
     * Handles both backward steps and random picks. Example: while index 3 plays and clip 2 is not
     * downloaded outside search, position goes 2, then 1 through playPreviousVideo; at -1 prev is
     * hidden and position returns to 3.
     */
    private void commonPlay() {

        // Only a backward step can get here, because shuffleVideo always draws an index of zero or
        // more.
        if(position<0){
            prev.setVisibility(View.INVISIBLE);
            position = tempPos;
        }
        else {
            if (!FileUtils.getVideoPath_IsDownloaded(this, wordList.get(position).package_id, wordList.get(position).clip_id).equals("fail"))
                playVideo_Uri();
            else {
                if (navigate_From.equals("Gebarden_search")) {
                    if (Utils.isNetworkAvailable(this))
                        new TaskRunner().executeAsync(new DownloadSingleFile_Task(VideoScreenActivity.this, wordList.get(position), "Gebarden_search", VideoScreenActivity.this));
                    else
                        {
                            // With no network, go back to the playing clip, which a random draw
                            // does not lie next to.
                            position=tempPos;
                            Utils.showNetworkErrorDialog(this);}
                } else {
                    position--;
                    playPreviousVideo();
                    return; // the inner call has set the buttons
                }
            }

            setBtnVisibility();
        }
    }

    /**
     * Plays whatever finalUri holds; tempPos and the title are updated only on the internal-player
     * path.
     */
    private void playVideo() {
        if(LocalPreferences.getSharedPrefStandardValue()) {

            tempPos=position;
            title.setText(wordList.get(tempPos).word);
            mRelativeLayout.setVisibility(View.VISIBLE);
            mVideoview.setVideoURI(Uri.parse(finalUri));
            mVideoview.requestFocus();
            mVideoview.start();
            btn_play.setVisibility(View.INVISIBLE);
        }
        else{
            isExternalPlayerSelected=true;
            Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(finalUri));
            intent.setDataAndType(Uri.parse(finalUri), "video/*");
            // The request code is passed along, but onActivityResult only calls super; the screen
            // is instead closed in onResume.
            startActivityForResult(intent, REQUEST_CODE);
        }
        // History is stored on both paths, using position, which equals tempPos on the internal
        // path.
        storeHistory();
    }

    private void shuffleVideo() {
        // The draw can land on the clip already playing; commonPlay then checks and plays it like
        // any other index.
        position = new Random().nextInt(wordList.size());
        commonPlay();
    }

    private void playVideo_Uri() {

        // A local copy shadows the field; a null or empty result means no decrypted temp file
        // exists for this clip yet.
        String finalUri=FileUtils.getTempPath_new(this, wordList.get(position).clip_id);
        // No decrypted temp file yet: decrypt in the background first
        if(finalUri==null || finalUri.equals("")) {
            // From API 11 on, the thread-pool executor lets decryption run in parallel rather than
            // waiting behind other AsyncTasks on the serial executor.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                PlayVideoAsync playVideoAsync = new PlayVideoAsync();
                playVideoAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
            } else {
                PlayVideoAsync playVideoAsync = new PlayVideoAsync();
                playVideoAsync.execute();
            }
        }
        else{
            this.finalUri=finalUri;
            playVideo();
        }
    }
    /**
     * Decrypts the clip at position into a temp file on a background thread and then plays it.
     * prev and next are unclickable meanwhile, so neither changes position between doInBackground
     * reading it and onPostExecute playing it.
     */
    class PlayVideoAsync extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            mRelativeLayout.setVisibility(View.INVISIBLE);
            next.setClickable(false);
            prev.setClickable(false);
            Utils.showLog(" onPreExecute ");
            // The dialog is indeterminate and not cancelable; it is kept in a field so onDestroy
            // can dismiss it if the screen goes away first.
            dialog = ProgressDialog.show(VideoScreenActivity.this, "", getResources().getString(R.string.loading), true, false);
        }
        @Override
        protected Void doInBackground(Void... params) {
            Utils.showLog(" doInBackground ");
            String path= FileUtils.getSingleDownloadFilePath(wordList.get(position).clip_id, wordList.get(position).package_id);
            String destinationFilePath =FileUtils.getTempPath(VideoScreenActivity.this);
            // The field, not a local, receives the decrypted path so playVideo can read it in
            // onPostExecute.
            finalUri = FileUtils.decryptFile(path, destinationFilePath,wordList.get(position).clip_id);
            Utils.showLog("Final Uri: "+finalUri);
            return null;

        }
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if(dialog!=null ){
                // Dismissal is skipped while the screen is finishing; onDestroy dismisses the
                // dialog in that case.
                if(!isFinishing())
                dialog.dismiss();
            }
            Utils.showLog(" onPostExecute ");
            next.setClickable(true);
            prev.setClickable(true);
            playVideo();
        }
    }

    /**
     * Read-modify-write of the serialized map stored under "History". Example: history A, B, C and
     * B played again gives A, C, B. If reading throws, the map from the previous call, first an
     * empty one, is used and written back.
     */
    private void storeHistory() {
        try {
            wordListMap = (LinkedHashMap<String, WordsDTO>) FileUtils.readObject(getApplicationContext(), "History");
        } catch (IOException e) {
        } catch (ClassNotFoundException e) {

        }
        // Move the current word to the end of the history
        if(wordListMap==null){
            wordListMap=new LinkedHashMap<String, WordsDTO>();
            wordListMap.put((wordList.get(position).clip_id), wordList.get(position));
        }
        else{
            if (!wordListMap.containsKey(wordList.get(position).clip_id)) {
                wordListMap.put((wordList.get(position).clip_id), wordList.get(position));
            } else {
                wordListMap.remove(wordList.get(position).clip_id);
                wordListMap.put((wordList.get(position).clip_id), wordList.get(position));
            }
        }

        try {
            FileUtils.writeObject(getApplicationContext(), "History", wordListMap);
        } catch (IOException e) {
        }

    }

    /**
     * Example with five clips: position 0 hides prev, position 4 hides next, positions 1 to 3 show
     * both, and a one-clip list hides both.
     */
    private void setBtnVisibility() {
        if(totalSize==1){
            prev.setVisibility(View.INVISIBLE);
            next.setVisibility(View.INVISIBLE);
        }
        else if(position==0){
            prev.setVisibility(View.INVISIBLE);
            next.setVisibility(View.VISIBLE);
        }
        else if((totalSize-1)==position){
            next.setVisibility(View.INVISIBLE);
            prev.setVisibility(View.VISIBLE);
        }
        else{
            prev.setVisibility(View.VISIBLE);
            next.setVisibility(View.VISIBLE);
        }
    }

    // Undo the index step made before the download prompt
    @Override
    public void downloadYes(int video_id_asset, String videoFileName, String clip_id, String stichwort, String packageId, String triggerFrom) {
        // Any triggerFrom other than "Next" is treated as a backward step and undone by moving
        // forward.
        if(triggerFrom.equals("Next"))
            position--;
        else
            position++;
    }

    @Override
    public void downloadNo(int video_id_asset, String triggerFrom) {
        if(triggerFrom.equals("Next"))
            position--;
        else
            position++;
    }

    @Override
    public void onStartDownload(boolean isStart) {
        // The downloaded clip is played; playVideo_Uri decrypts in the background if no temp file
        // exists yet. A failed download goes back to the playing clip, as without network.
        if (isStart)
            playVideo_Uri();
        else {
            position = tempPos;
            Utils.showNetworkErrorDialog(this);
        }
    }
}
