/*
 * Builds a guide's intro screen. It loads the guide record for pageInfo.guideId, looks up its
 * audio and movie entries, copies the page's images and shows the prepared HTML page in a WebView
 * inside the text layout. Each media button works the same way: with one entry it plays at once,
 * with several it opens a bottom popup with one button per entry plus Cancel, and with none it
 * shows a toast. The audio and video popups share the popupWindow field, so every dismiss acts on
 * whichever popup was opened last. onCreate runs setupViews once, after the base onCreate.
 */
package com.welvelia.activities.intropages;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welvelia.activities.common.ScreenDims;
import com.welvelia.activities.controls.AudioPlaybackController;
import com.welvelia.activities.controls.MoviePlaybackController;
import com.welvelia.assets.ImageAssetLoader;
import com.welvelia.model.Choice;
import com.welvelia.model.ChoiceSummary;
import com.welvelia.model.HtmlPage;
import com.welvelia.model.Section;
import com.welvelia.model.Session;
import com.welvelia.content.db.ContentRecord;
import com.welvelia.content.db.Guide;
import com.welvelia.content.db.GuideAudioQuery;
import com.welvelia.content.db.GuideMovieQuery;
import com.welvelia.edgellhtf.R;

import java.util.Vector;

public class GuideIntroPage extends BaseIntroPageActivity implements OnCompletionListener {
    private ImageButton audioButton;
    private ImageButton videoButton;
    private PopupWindow popupWindow;
    /**
     * Audio choices for this guide, loaded once in setupViews; popup buttons find their entry by
     * index, so the button order must match this list's order.
     */
    private Vector<Choice> audioEntries;
    private Vector<ChoiceSummary> videoEntries;
    /**
     * Declared as Section but holds a Guide, whose guideId keys the media queries and whose
     * htmlPageId selects the page content.
     */
    private Section introData;
    private HtmlPage pageRenderer;
    LinearLayout textLayout;
    
    /**
     * Reads base-class state such as pageInfo, appSettings and the view ids; onCreate calls it
     * only after super.onCreate.
     */
    private void setupViews(){
        super.updateLayout();
        textLayout = (LinearLayout) findViewById(R.id.textlayout);
        LinearLayout audioVideoLayout = (LinearLayout) findViewById(R.id.audvidlayout);
        RelativeLayout subtitleLayout = (RelativeLayout) findViewById(R.id.ipSubtitleRL);
        TextView subtitleTextView = (TextView) findViewById(R.id.guidesubtitle);
        // containerLayout and progressBar are base-class fields, filled here from this screen's
        // layout.
        containerLayout = (RelativeLayout) findViewById(R.id.progressMain);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        audioButton = (ImageButton)findViewById(R.id.buttonguideaudio);
        videoButton = (ImageButton)findViewById(R.id.buttonguidevideo);
        // The subtitle row is hidden; both media buttons are shown, and a guide without audio or
        // video answers their click with a toast.
        subtitleLayout.setVisibility(View.GONE);
        audioButton.setVisibility(View.VISIBLE);
        videoButton.setVisibility(View.VISIBLE);
        audioVideoLayout.setVisibility(View.VISIBLE);
        subtitleTextView.setTextColor(appSettings.textColor);
        subtitleTextView.setTextSize(22);
        subtitleTextView.setPadding(ScreenDims.dp2px(5),0,0,0);
        // Descriptions longer than 22 characters are cut to their first 22 and given "...", so a
        // 30-character text shows as 25 characters, and one of exactly 22 is shown whole. A null
        // description leaves the text view untouched.
        String subtitleHeader = pageInfo.targetDescription;
        if (subtitleHeader != null){
            if (subtitleHeader.length() > 22){
                String hTrim = subtitleHeader.toString().substring(0, 22);
                hTrim += "...";
                subtitleTextView.setText(hTrim);
            } else {
                subtitleTextView.setText(pageInfo.targetDescription);
            }
        }
        introData = new Guide(pageInfo.guideId);
        audioEntries = GuideAudioQuery.getGuideAudios(introData.guideId);
        videoEntries = GuideMovieQuery.getGuideMovies(introData.guideId);
        pageRenderer = new ContentRecord(introData.htmlPageId);
        // The page's images are copied on the UI thread before the WebView is built; a null image
        // list skips the copy.
        ImageAssetLoader imageSizer = new ImageAssetLoader(this);
        if (pageRenderer != null) {
            if (pageRenderer.imageList != null) {
                imageSizer.copyImageList(pageRenderer.imageList);
            }
        }
        // If preparing or loading the page throws, the trace is printed and the WebView is not
        // added, but the banner and both button handlers are still set up.
        try {
            WebView localizedWebView = new WebView(this);
            localizedWebView.setBackgroundColor(0);
            // prepareHtml returns a local path that becomes a file URL; background color 0 is
            // fully transparent, so the layout behind shows through.
            localizedWebView.loadUrl("file://" + pageRenderer.prepareHtml(this, Session.getInstance().getProgramId()));
            // Height is the display height in dp minus 90, in pixels: on a 640 dp display the view
            // is 550 dp tall. Its width fills the parent.
            LayoutParams contentTextLayoutParams = new LayoutParams(LayoutParams.FILL_PARENT, ScreenDims.dp2px(ScreenDims.DEVICE_DISPLAY_HEIGHT_DIP - 90));
            textLayout.addView(localizedWebView,  contentTextLayoutParams);                 
        } catch (Exception e) {
             e.printStackTrace();
        }
        // The base class decides from pageInfo.showBanner whether to show a banner; its result is
        // kept in isLoaded.
        isLoaded = super.showBannerForScreen(pageInfo.showBanner, 0);

        audioButton.setOnClickListener(new View.OnClickListener() {     
            @Override
            public void onClick(View arg0) {
                // Three cases: an empty list gives a toast, a single entry plays straight away,
                // and two or more open a chooser popup.
                if(audioEntries.size()>0){
                    if(audioEntries.size()==1){
                        Choice dlg = audioEntries.get(0);
                        playAudio(dlg.audioId);
                    }else{
                       
                    LayoutInflater inflater = (LayoutInflater) getLayoutInflater();
                    final LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.popup,
                            (ViewGroup) findViewById(R.id.Linearlayout));
                    

                    // The popup width is the pixel display width, as in the video popup below.
                    popupWindow = new PopupWindow(layout, ScreenDims.DEVICE_DISPLAY_WIDTH_PX, LayoutParams.WRAP_CONTENT, true);
 
                    // The popup opens at the bottom of the window with a raw 10-pixel horizontal
                    // offset, and it takes focus because the last constructor argument is true.
                    popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
                    popupWindow.showAtLocation(layout, Gravity.BOTTOM, 10, 0);

                    TextView selectView = new TextView(getApplicationContext());
                    selectView.setText("List of Audio files");
                    // 0x11 is Gravity.CENTER, the sum of CENTER_HORIZONTAL (0x01) and
                    // CENTER_VERTICAL (0x10).
                    selectView.setGravity(0x11);
                    selectView.setTextColor(Color.WHITE);
                    selectView.setTextSize(17.0f);                  
                    // Every row is the display width in dp less 80, in pixels: a 360 dp display
                    // gives 280 dp rows.
                    layout.addView(selectView, new LayoutParams(ScreenDims.dp2px(ScreenDims.DEVICE_DISPLAY_WIDTH_DIP - 80),
                            LayoutParams.WRAP_CONTENT));
                    
                    for (int kndx = 0; kndx < audioEntries.size();kndx++) {
                        LinearLayout outsideLayout = new LinearLayout(GuideIntroPage.this);
                        Button button = new Button(GuideIntroPage.this);
                        button.setBackgroundResource(R.drawable.popupbutton);
                        button.setText(audioEntries.get(kndx).targetTitle);
                        button.setGravity(0x11);
                        button.setTextColor(Color.WHITE);
                        // The listener cannot capture kndx because the loop changes it, so the
                        // index travels in the view id, offset by one. The third entry (kndx 2)
                        // gets id 3, and its click reads back index 2.
                        button.setId(kndx + 1);
                        outsideLayout.addView(button);                                          
                        layout.addView(outsideLayout, new LayoutParams(ScreenDims.dp2px(ScreenDims.DEVICE_DISPLAY_WIDTH_DIP - 80),
                                LayoutParams.WRAP_CONTENT));                    
                        button.setOnClickListener(new OnClickListener(){
                            @Override
                            public void onClick(View v) {
                                int idx = v.getId() - 1;                                
                                // Dismisses the popup held in the shared field, then plays the
                                // chosen entry's audioId.
                                popupWindow.dismiss();                    
                                Choice audioEntry = audioEntries.get(idx);
                                playAudio(audioEntry.audioId);
                            }
                        });
                    }
                    // Cancel is added after every entry, so it is always the last row, and it only
                    // dismisses the popup.
                    Button button = new Button(GuideIntroPage.this);
                    button.setBackgroundResource(R.drawable.popupbutton);
                    button.setText(R.string.txtCancel);
                    button.setGravity(0x11);
                    button.setTextColor(Color.WHITE);
                    layout.addView(button, new LayoutParams(ScreenDims.dp2px(ScreenDims.DEVICE_DISPLAY_WIDTH_DIP - 80),
                            LayoutParams.WRAP_CONTENT));
                    button.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            popupWindow.dismiss();
                        }
                    });
                   }
                }else{
                    Toast.makeText(getBaseContext(), getResources().getString(R.string.strNoAudioFiles), Toast.LENGTH_SHORT).show();
                }
               
            }
        });

        videoButton.setOnClickListener(new View.OnClickListener() {     
            @Override
            public void onClick(View arg0) {
                // The same three cases as audio, but using movieId and a movie controller.
                if(videoEntries.size()>0){
                    if(videoEntries.size()==1){
                        ChoiceSummary dlg = videoEntries.get(0);
                        playVideo(dlg.movieId);
                    }else{
                    
                        LayoutInflater inflater = (LayoutInflater) getLayoutInflater();
                    final LinearLayout layout;
                    layout = (LinearLayout) inflater.inflate(R.layout.popup,
                            (ViewGroup) findViewById(R.id.Linearlayout));                   
                    // Unlike the audio popup, this one has no title row and uses a 10 dp horizontal
                    // offset; both use the pixel display width.
                    popupWindow = new PopupWindow(layout, ScreenDims.DEVICE_DISPLAY_WIDTH_PX, LayoutParams.WRAP_CONTENT, true);
 
                    popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
                    popupWindow.showAtLocation(layout, Gravity.BOTTOM, ScreenDims.dp2px(10), 0);
                    
                    
                    for (int kndx = 0; kndx < videoEntries.size();kndx++) {
                        LinearLayout outsideLayout = new LinearLayout(GuideIntroPage.this);
                        Button button = new Button(GuideIntroPage.this);
                        button.setBackgroundResource(R.drawable.popupbutton);
                        button.setText(videoEntries.get(kndx).targetTitle);
                        button.setGravity(0x11);
                        button.setTextColor(Color.WHITE);
                        // Same id scheme as the audio list: id is kndx + 1 and is read back as id
                        // - 1.
                        button.setId(kndx + 1);
                        outsideLayout.addView(button);                                          
                        layout.addView(outsideLayout, new LayoutParams(ScreenDims.dp2px(ScreenDims.DEVICE_DISPLAY_WIDTH_DIP - 80),
                                LayoutParams.WRAP_CONTENT)); 
                        button.setOnClickListener(new OnClickListener(){
                            @Override
                            public void onClick(View v) {
                                int idx = v.getId() - 1;                                
                                popupWindow.dismiss();
                                ChoiceSummary movieEntry = videoEntries.get(idx);
                                playVideo(movieEntry.movieId);
                            }
                        });
                    }
                    Button button = new Button(GuideIntroPage.this);
                    button.setBackgroundResource(R.drawable.popupbutton);
                    button.setText(R.string.txtCancel);
                    button.setGravity(0x11);
                    button.setTextColor(Color.WHITE);
                    layout.addView(button, new LayoutParams(ScreenDims.dp2px(ScreenDims.DEVICE_DISPLAY_WIDTH_DIP - 80),
                            LayoutParams.WRAP_CONTENT));
                    button.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            popupWindow.dismiss();
                        }
                    });
                   }
                }else{
                    Toast.makeText(getBaseContext(), getResources().getString(R.string.strNoVideoFiles), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
 
    /**
     * Each call creates a new AudioPlaybackController and starts native playback. The activity
     * keeps no reference to it, so nothing here stops an earlier player.
     */
    private void playAudio(long audioFileId){
        AudioPlaybackController player = new AudioPlaybackController(this, audioFileId, null, false);
        player.startNativePlayback();
    }

    /**
     * The same pattern for movies: a new controller per call, started at once.
     */
    private void playVideo(long movieFileId){
        MoviePlaybackController player = new MoviePlaybackController(this, movieFileId, false);
        player.startPlayback();
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);                        
        setupViews();      
    }

	/**
	 * Required by OnCompletionListener; the body is empty, so a finished MediaPlayer causes no
	 * action in this class.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {

	}
}
