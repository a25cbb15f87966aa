/*
 * Builds and draws a scrollable, zoomable timeline of a StrumpyHandler model, with one horizontal
 * strip per track, coloured phrase boxes along it and strum-note boxes inside each phrase. The
 * handler must be supplied (initialize or setStrumpyHandler) before buildTrackLayout(), which
 * turns tick durations into pixel positions held in nested track, phrase and note records.
 * onDraw() paints whatever survives clip rejection, shifted by mPosX/mPosY. Pinch gestures change
 * contentWidth and rebuild the layout; drags, flings (stepped on in computeScroll), taps and long
 * presses move the view or hit-test notes. updatePlaybackPosition() turns clock pulses into a
 * cursor x position and pages the view a screen width at a time as the cursor advances.
 */
package uk.co.mivavan.music.strumpypro;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.OverScroller;

import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * One View holds both the layout records and the scroll, zoom and playback state. Every rebuild or
 * state change ends in invalidate() so onDraw repaints from those fields.
 */
public class TrackViewController extends View {
  /**
   * Supplies tracks, repeat groups, MIDI resolution and tempo. It is null until initialize or
   * setStrumpyHandler runs, and buildTrackLayout and updatePlaybackPosition read it.
   */
  StrumpyHandler sh = null;

  private ScaleGestureDetector mScaleDetector;
  private GestureDetectorCompat mDetector;

  /**
   * Cumulative pinch zoom, clamped to the range 1 to 300 in ScaleListener. Multiplying it by the
   * unzoomed screen width gives contentWidth.
   */
  private float mScaleFactor = 1.f;

  /**
   * Canvas translation applied in onDraw. A negative mPosX means the content is scrolled left.
   * findNoteInView subtracts these values to map touch points back into layout coordinates.
   */
  private float mPosX;
  private float mPosY;

  private float mLastTouchX;
  private float mLastTouchY;

  /**
   * Layout record for one track. xPos and yPos place the strip, trackDuration is the width used
   * for clip rejection, and modelTrack provides the mute and solo state drawn beside the name.
   */
  class TrackViewTrack {
    String name;
    float xPos;
    float yPos;
    float trackDuration;
    ArrayList<TrackViewPhrase> phraseList;
    StrumpyTrack modelTrack;
    int durationInClockTicks;
    float firstPlayableEventXPos;
  }

  /**
   * One phrase occurrence after the repeat groups are flattened, so a phrase repeated three times
   * gives three records. part carries the repeat and group flags that choose its colour and
   * markers. startClockTicks is its tick offset from the start of the track.
   */
  class TrackViewPhrase {
    float xPos;
    float yPos;
    float phraseDuration;
    String name;
    TrackViewTrack phraseTrack;
    ArrayList<TrackViewNote> noteList;
    PhraseRepeatGroupPart part;
    int startClockTicks;
    int durationInClockTicks;
    String startTime;
  }

  /**
   * One strum element. xPos and noteDuration are in pixels, and durationInClockTicks and
   * startClockTicks are in ticks from the track start. image is drawn imageWidth wide.
   * noteDecorationImages stays null when no note attribute is overridden.
   */
  class TrackViewNote {
    float xPos;
    float yPos;
    float noteDuration;
    TrackViewPhrase notePhrase;
    TrackViewTrack noteTrack;
    String noteTechnique;
    StrumElement modelNote;
    Drawable image;
    int imageWidth;
    int imageHeight;
    int durationInClockTicks;
    int startClockTicks;
    ArrayList<LayerDrawable> noteDecorationImages;

  }

  /**
   * Replaced by a new list on every buildTrackLayout call. onDraw, findNoteInView and
   * getPartialPlaybackCursorStartTime all walk it.
   */
  ArrayList<TrackViewTrack> trackList;
  // temp holder for current set of phrases
  ArrayList<TrackViewPhrase> phraseList;
  // temp holder for current set of notes
  ArrayList<TrackViewNote> noteList;

  /**
   * Reference sizes. baseTrackHeight and the spacing bases are multiplied by density*160/280 in
   * buildTrackLayout: a density of 3.0 gives 150*480/280 = 257 px of track height. The font sizes
   * are multiplied by density when they are set on the paint.
   */
  int baseTrackHeight = 150;
  int baseNoteBorderWidth = 4;
  int baseNotePadding = 30;
  int trackNameFontSize = 16;
  int phraseNameFontSize = 14;
  int phraseNamePadding = 5;
  int noteTechniqueNameFontSize = 14;
  int baseNoteTechniqueNameSpacing = 10;
  int baseNoteDecorationSpacing = 10;
  int baseNoteDecorationVerticalSpacing = 5;
  int baseNoteTechniqueNameVerticalPadding = 5;
  int basePlaybackCursorWidth = 6;

  /**
   * Derived sizes that stay zero until buildTrackLayout computes them from density and font
   * metrics.
   */
  int trackSpacing = 0;
  int trackNamePadding = 0;
  int noteTechniqueNameSpacing = 0;
  int noteDecorationSpacing = 0;
  int noteTechniqueNameVerticalPadding = 0;
  int noteDecorationVerticalSpacing = 0;

  /**
   * trackHeight is zero until the first layout. notePadding is recomputed there as the height of a
   * band large enough for one line of phrase text.
   */
  int trackHeight = 0;
  int noteBorderWidth = 4;
  int notePadding = 30;
  int sampleTextHeight = 0;

  float xScaleFactor = 1.0f;
  float yScaleFactor = 1.0f;

  /**
   * Nominal strum image size in pixels. buildTrackLayout scales both dimensions by one factor so
   * the image fits the note's vertical band and width.
   */
  int noteImageHeight = 250;
  int noteImageWidth = 150;

  Context context = null;

  /**
   * Tick length of the longest track, summed over its flattened phrases. It is the divisor for
   * pixelsPerTick and the limit that stops the playback cursor.
   */
  float longestTrackDurationInTicks = 0.f;
  boolean hadFirstTrackPlayableEvent = false;

  int displayWidth = -1;

  /**
   * Self reference that lets the inner listener classes pass this view to setTag, openContextMenu
   * and the edit dialog.
   */
  TrackViewController viewTrackView;

  /**
   * Equals contentWidth / longestTrackDurationInTicks, so the longest track spans exactly
   * contentWidth pixels.
   */
  float pixelsPerTick = 0.f;
  float prevScalePointX = 0.f;
  private float scalePointX;
  private float scalePointY;
  private float noteImageScaleFactor;

  /**
   * Last OverScroller x seen by computeScroll. The value -1 marks the first step after a fling
   * starts.
   */
  private float scrollX = 0.f;
  /**
   * Full-screen rectangle taken from the display metrics. Its width is the unzoomed content width
   * that ScaleListener multiplies by the zoom.
   */
  private Rect dr = new Rect();
  private Rect rect;

  private float canvasOffsetX = 0.0f;
  private float canvasOffsetY = 0.0f;

  /**
   * Cache of LayerDrawables keyed by drawable resource name. initialize preloads the decoration
   * icons and buildTrackLayout adds strum images on demand. Because notes with the same resource
   * can share one drawable, onDraw sets bounds immediately before each draw.
   */
  private Hashtable imageStore = new Hashtable(20);

  private OverScroller mScroller = null;

  private final int SWIPE_MIN_DISTANCE = 120;
  private final int SWIPE_THRESHOLD_VELOCITY = 200;

  /**
   * Total pixel width of the laid-out content. It starts at the screen width, is scaled by pinch
   * zoom, and goes back to the screen width on a double tap in empty space.
   */
  private int contentWidth = 0;
  private int contentHeight = 0;

  int deviceHeightinPixels = 0;
  int deviceWidthinPixels = 0;

  Paint paint = new Paint();

  /**
   * Repeat markers loaded once in the constructor and re-bounded for every phrase that shows them.
   */
  LayerDrawable repeatStartImage = null;
  LayerDrawable repeatEndImage = null;
  LayerDrawable repeatBreakOutImage = null;
  LayerDrawable repeatStartAndBreakOutImage = null;
  private Rect canvasClippedBounds = null;

  /**
   * The value -1 means no playback is running, and onDraw hides the cursor. Any other value is the
   * last clock pulse received.
   */
  private int playbackPosition = -1;

  /**
   * Cursor x in content pixels, i.e. tick position × pixelsPerTick.
   */
  private float playbackXPos = 0.f;

  /**
   * Last pulse handled. A repeated pulse only triggers a repaint and does not move the cursor.
   */
  private int lastPlaybackPosition = 0;
  /**
   * Index of the screen-wide page that currently holds the cursor. Page n starts at content x = n
   * × deviceWidthinPixels.
   */
  private int playbackFrame = 0;
  /**
   * Tick position where playback starts. It is added to the elapsed ticks to place the cursor.
   */
  private float playbackCursorOffset = 0.f;
  /**
   * Seekbar percentage (0 to 100) that sets the start offset as a fraction of the longest track.
   */
  private int seekbarPlaybackPosition = 0;
  /**
   * Number of ticks left to play after playbackCursorOffset. It limits the cursor when a play
   * element is selected.
   */
  private int calculatedPlaybackLengthInClicks = 0;
  /**
   * Count of page advances made during this playback. It is added back when the page index is
   * recomputed.
   */
  private int frameOffsetCompensation = 0;
  /**
   * When true, the cursor stops at offset plus calculated length instead of at the end of the
   * longest track.
   */
  private boolean playElementSelected = false;
  /**
   * Track that onDraw overlays with a red cursor bar. It is null when no track is highlighted.
   */
  private TrackViewTrack trackInPlay = null;
  private FragmentManager fragmentManager;

  /**
   * Each repeat marker is found by reflective lookup of its R.drawable field name. If the lookup
   * throws, the error is logged and id keeps its previous value. Each drawable is wrapped in a
   * one-layer LayerDrawable so onDraw can read layer 0's size.
   */
  public TrackViewController(Context ctxt, FragmentManager fm) {
    super(ctxt);
    context = ctxt;
    fragmentManager = fm;
    viewTrackView = this;

    mScaleDetector = new ScaleGestureDetector(ctxt, new ScaleListener());
    mDetector = new GestureDetectorCompat(ctxt, new MyGestureListener());
    mScroller = new OverScroller(getContext(), null);

    int id = 0;
    try {
      id = R.drawable.class.getField("repeatstart").getInt(null);
    } catch (Exception e) {
      Log.e("MyTag", "Failure to get drawable id.", e);
    }
    Drawable[] layers = new Drawable[1];
    layers[0] = ctxt.getResources().getDrawable(id, ctxt.getTheme());
    repeatStartImage = new LayerDrawable(layers);
    try {
      id = R.drawable.class.getField("repeatend").getInt(null);
    } catch (Exception e) {
      Log.e("MyTag", "Failure to get drawable id.", e);
    }
    Drawable[] layers2 = new Drawable[1];
    layers2[0] = ctxt.getResources().getDrawable(id, ctxt.getTheme());
    repeatEndImage = new LayerDrawable(layers2);

    try {
      id = R.drawable.class.getField("repeatbreakout").getInt(null);
    } catch (Exception e) {
      Log.e("MyTag", "Failure to get drawable id.", e);
    }
    Drawable[] layers3 = new Drawable[1];
    layers3[0] = ctxt.getResources().getDrawable(id, ctxt.getTheme());
    repeatBreakOutImage = new LayerDrawable(layers3);

    try {
      id = R.drawable.class.getField("repeatstartandbreakout").getInt(null);
    } catch (Exception e) {
      Log.e("MyTag", "Failure to get drawable id.", e);
    }
    Drawable[] layers4 = new Drawable[1];
    layers4[0] = ctxt.getResources().getDrawable(id, ctxt.getTheme());
    repeatStartAndBreakOutImage = new LayerDrawable(layers4);

    // The screen rectangle set here is set again in initialize.
    DisplayMetrics dm = ctxt.getResources().getDisplayMetrics();
    dr = new Rect(0, 0, dm.widthPixels, dm.heightPixels);
  }

  /**
   * Records the screen size, resets contentWidth to the screen width and preloads the decoration
   * icons. It must run before buildTrackLayout, which both divides by contentWidth and reads these
   * icons from imageStore.
   */
  public void initialize(StrumpyHandler sh) {
    this.sh = sh;

    DisplayMetrics dm = context.getResources().getDisplayMetrics();
    deviceHeightinPixels = dm.heightPixels;
    deviceWidthinPixels = dm.widthPixels;
    displayWidth = dm.widthPixels;
    contentWidth = displayWidth;
    dr = new Rect(0, 0, dm.widthPixels, dm.heightPixels);
    // Load speaker image for velocity.
    LayerDrawable speaker = loadImage("speaker");
    // These keys must match the names buildTrackLayout looks up when it attaches decorations to a
    // note.
    imageStore.put("speaker", speaker);
    LayerDrawable clock_delay = loadImage("clock_delay");
    imageStore.put("clock_delay", clock_delay);
    LayerDrawable span = loadImage("span");
    imageStore.put("span", span);
    LayerDrawable pitchbend = loadImage("pitchbend");
    imageStore.put("pitchbend", pitchbend);
    LayerDrawable pitch_bend = loadImage("pitchbend");
    imageStore.put("pitchbend", pitch_bend);
  }

  @Override
  public void onDraw(Canvas canvas) {

    // save() here and restore() at the end keep the mPosX/mPosY translation from building up
    // across frames.
    paint.setColor(Color.RED);
    this.rect = canvas.getClipBounds();
    canvas.save();

    // This local Rect hides the field and is reused as scratch space for each text-bounds
    // measurement below.
    Rect rect = new Rect();
    canvas.translate(mPosX, mPosY);

    Paint.FontMetrics fmd = new Paint.FontMetrics();

    // Height of the last drawn track name. The playback cursor head uses it as its height above
    // the first track.
    int nameHeight = 0;
    // Loop through tracks
    for (int trackCount = 0; trackCount < trackList.size(); trackCount++) {
      TrackViewTrack tvTrack = trackList.get(trackCount);
      // Whole tracks outside the clip are skipped. API 30 and later use the quickReject overload
      // without an EdgeType.
      RectF test = new RectF(tvTrack.xPos, tvTrack.yPos, tvTrack.xPos
          + tvTrack.trackDuration, tvTrack.yPos + trackHeight);

      if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)?
          !canvas.quickReject(test) : !canvas.quickReject(test, Canvas.EdgeType.BW)){

        paint.setTextSize((int) (trackNameFontSize * getResources()
            .getDisplayMetrics().density));
        paint.getTextBounds("M", 0, 1, rect);

        // The mute box is sized from the bounds of "M". vpad starts at a quarter of the glyph
        // height; for example, with a 40 px glyph and trackSpacing 50, 10+40+10 = 60 exceeds 50,
        // so vpad becomes 50−20 = 30.
        int buttonWidth = rect.width();
        int buttonHeight = rect.height();
        int vpad = buttonHeight / 4;
        if ((vpad + buttonHeight + vpad) > trackSpacing)
          vpad = trackSpacing - buttonHeight / 2;

        paint.getFontMetrics(fmd);

        // The box sits around the text baseline at yPos − trackNamePadding, and fmd.top is
        // negative, so it rises above that baseline. Its width is also used to place the S box and
        // the name, so they keep the same x whether or not the track is muted.
        RectF m = new RectF(tvTrack.xPos, tvTrack.yPos + trackNamePadding / 2
            + fmd.top - vpad, tvTrack.xPos + vpad + buttonWidth + vpad,
            tvTrack.yPos - trackNamePadding / 2 + fmd.bottom + vpad);
        // The red M box is drawn only for a muted track, and the green S box only for a soloed
        // one.
        if (tvTrack.modelTrack.isMuted()) {
          paint.setColor(Color.RED);
          canvas.drawRect(m, paint);
          paint.setColor(Color.WHITE);
          canvas.drawText("M", tvTrack.xPos + vpad - rect.left, tvTrack.yPos
              - trackNamePadding, paint);
        }
        // Gap between the buttons, 40% of the M glyph width.
        int ws = (int) (buttonWidth / 2.5);

        paint.getTextBounds("S", 0, 1, rect);
        int sbuttonHeight = rect.height();
        int svpad = sbuttonHeight / 4;
        if ((svpad + sbuttonHeight + svpad) > trackSpacing)
          svpad = trackSpacing - sbuttonHeight / 2;

        paint.getFontMetrics(fmd);

        // The S box begins after the M slot plus the gap.
        RectF s = new RectF(tvTrack.xPos + m.width() + ws, tvTrack.yPos
            + trackNamePadding / 2 + fmd.top - vpad, tvTrack.xPos + m.width()
            + ws + svpad + paint.measureText("S") + svpad, tvTrack.yPos
            - trackNamePadding / 2 + fmd.bottom + svpad);

        if (tvTrack.modelTrack.isSolod()) {
          paint.setColor(Color.GREEN);
          canvas.drawRect(s, paint);

          paint.setColor(Color.WHITE);
          canvas.drawText("S", tvTrack.xPos + m.width() + ws + svpad
              - rect.left, tvTrack.yPos - trackNamePadding, paint);
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        paint.setTextSize((int) (trackNameFontSize * getResources()
            .getDisplayMetrics().density));

        Rect bounds = new Rect();
        paint.getTextBounds(tvTrack.name, 0, tvTrack.name.length(), bounds);
        nameHeight = bounds.height();
        // The name goes after both button slots, so it keeps the same x whatever the mute and solo
        // state.
        canvas.drawText(tvTrack.name,
            (tvTrack.xPos - rect.left * 2) + m.width() + ws * 2 + s.width()
                + svpad, tvTrack.yPos - trackNamePadding, paint);

        // Loop through phrases
        for (int phraseCount = 0; phraseCount < tvTrack.phraseList.size(); phraseCount++) {
          TrackViewPhrase tvPhrase = tvTrack.phraseList.get(phraseCount);
          // Phrase box in layout pixels, with its full height set to trackHeight. Phrases outside
          // the clip are skipped one by one.
          RectF rF = new RectF(tvPhrase.xPos, tvPhrase.yPos,
              tvPhrase.xPos + tvPhrase.phraseDuration, tvPhrase.yPos
              + trackHeight);

          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (canvas.quickReject(rF)) {
              continue;
            }
          } else if (canvas.quickReject(rF, Canvas.EdgeType.BW))
            continue;

          // Fill colour: light yellow by default. Inside a phrase block, grouped non-repeated is
          // green, grouped repeated is gray and repeated only is orange. Outside a block, a
          // repeated phrase is yellow.
          paint.setStyle(Paint.Style.FILL);
          int color = getResources().getColor(R.color.light_yellow,
              context.getTheme());
          paint.setColor(color);
          boolean iAmARepeatedPhrase = tvPhrase.part
              .isRepeatedPhraseMember();
          boolean iAmGrouped = tvPhrase.part.isRepeatedPhraseBlockMember();
          if (tvPhrase.part.isPhraseBlockMember()) {
            if (iAmGrouped && !iAmARepeatedPhrase) {
              color = Color.GREEN;
              paint.setColor(color);
            }
            if (iAmGrouped && iAmARepeatedPhrase) {
              color = Color.GRAY;
              paint.setColor(color);
            }
            if (!iAmGrouped && iAmARepeatedPhrase) {
              color = getResources().getColor(R.color.orange,
                  context.getTheme());
              paint.setColor(color);
            }

          } else {
            if (iAmARepeatedPhrase) {
              color = getResources().getColor(R.color.yellow,
                  context.getTheme());
              paint.setColor(color);
            }
          }
          // The fill is painted first, then the same rectangle is stroked in black at
          // noteBorderWidth as the border.
          canvas.drawRect(rF, paint);

          paint.setStyle(Paint.Style.STROKE);
          paint.setStrokeWidth(noteBorderWidth);
          paint.setColor(Color.BLACK);
          canvas.drawRect(rF, paint);

          // The phrase name sits in the top padding band, cut to the phrase width by
          // adjustTofitPhraseName.
          paint.setStyle(Paint.Style.FILL);
          paint.setColor(Color.BLACK);
          paint.setTextSize((int) (phraseNameFontSize * getResources()
              .getDisplayMetrics().density));
          paint.getTextBounds(tvPhrase.name, 0, tvPhrase.name.length(),
              rect);
          String missingPhraseIndicators = adjustTofitPhraseName(tvPhrase,
              rect);

          canvas.drawText(missingPhraseIndicators, tvPhrase.xPos, tvPhrase.yPos
              + notePadding - noteBorderWidth - phraseNamePadding, paint);

          // Pushes the footer text right so it does not overlap a start marker: the marker width
          // plus 10 px.
          int startPointOffset = 0;
          // A start marker is drawn only on a group start point that is neither grouped nor
          // repeated. If that point is also an exit point, the combined start-and-breakout image
          // is used instead.
          if (tvPhrase.part.getPart().isGroupStartPoint() && !iAmGrouped
              && !iAmARepeatedPhrase) {
            // The marker's right edge is its left edge plus a width derived from notePadding and
            // layer 0's size ratio, and its bottom edge meets the phrase's bottom.
            if (tvPhrase.part.getPart().isGroupExitPoint()) {
              float scaleFactor = notePadding
                  / repeatStartAndBreakOutImage.getLayerHeight(0);
              float ar = repeatStartAndBreakOutImage.getLayerWidth(0)
                  / repeatStartAndBreakOutImage.getLayerHeight(0);
              int adjustNoteImageHeight = (int) (repeatStartAndBreakOutImage
                  .getLayerHeight(0) * scaleFactor);
              int adjustNoteImageWidth = (int) (adjustNoteImageHeight * ar);
              repeatStartAndBreakOutImage.setBounds((int) tvPhrase.xPos,
                  (int) tvPhrase.yPos + trackHeight - adjustNoteImageHeight
                      + phraseNamePadding,
                  (int) (tvPhrase.xPos + adjustNoteImageWidth),
                  (int) (tvPhrase.yPos + trackHeight));
              repeatStartAndBreakOutImage.draw(canvas);
              startPointOffset = adjustNoteImageWidth + 10;
            } else {
              float scaleFactor = notePadding
                  / repeatStartImage.getLayerHeight(0);
              float ar = repeatStartImage.getLayerWidth(0)
                  / repeatStartImage.getLayerHeight(0);
              int adjustNoteImageHeight = (int) (repeatStartImage
                  .getLayerHeight(0) * scaleFactor);
              int adjustNoteImageWidth = (int) (adjustNoteImageHeight * ar);
              repeatStartImage.setBounds((int) tvPhrase.xPos,
                  (int) tvPhrase.yPos + trackHeight - adjustNoteImageHeight
                      + phraseNamePadding,
                  (int) (tvPhrase.xPos + adjustNoteImageWidth),
                  (int) (tvPhrase.yPos + trackHeight));
              repeatStartImage.draw(canvas);
              startPointOffset = adjustNoteImageWidth + 10;
            }
          }

          // Footer text is start tick, [duration], then start time. For example, 960 [480]
          // followed by the time string, with " REP [3/4]" added for the third of four repeats.
          String indices = String.valueOf(tvPhrase.startClockTicks) + " ["
              + String.valueOf(tvPhrase.durationInClockTicks) + "]"
              + "  " + tvPhrase.startTime;
          int pRepeatCount = tvPhrase.part.getPart().getRepeatCount();
          if (pRepeatCount > 1) {
            indices += " REP ["
                + (tvPhrase.part.getPhraseRepeatIndex() + 1)
                + "/" + pRepeatCount + "]";
          }
          paint.getTextBounds(indices, 0, indices.length(), rect);
          String footer = this.adjustTofitPhraseFooter(indices, tvPhrase,
              rect);

          canvas.drawText(footer, tvPhrase.xPos + startPointOffset,
              tvPhrase.yPos + trackHeight - phraseNamePadding, paint);

          // Shows the end-of-group marker when the group has end repeats and this is the last
          // repetition of the phrase (or the phrase has no repeat count). The text "[block
          // index+1/block count+1]" is right-aligned inside the border, with the marker image to
          // its left; for example, index 0 of count 1 shows "[1/2]".
          if ((tvPhrase.part.getPart().getGroupEndRepeatCount() > 0)
              && (((pRepeatCount > 0) && (tvPhrase.part
              .getPhraseRepeatIndex() + 1) == pRepeatCount) || (pRepeatCount == 0))) {

            String grouptext = "["
                + String.valueOf(tvPhrase.part
                .getPhraseBlockRepeatIndex() + 1)
                + "/"
                + String.valueOf(tvPhrase.part
                .getPhraseBlockRepeatCount() + 1) + "]";

            paint.getTextBounds(grouptext, 0, grouptext.length(), rect);
            int tw = rect.width();
            float scaleFactor = notePadding
                / repeatEndImage.getLayerHeight(0);
            float ar = repeatEndImage.getLayerWidth(0)
                / repeatEndImage.getLayerHeight(0);
            int adjustNoteImageHeight = (int) (repeatEndImage
                .getLayerHeight(0) * scaleFactor);
            int adjustNoteImageWidth = (int) (adjustNoteImageHeight * ar);
            repeatEndImage.setBounds(
                (int) (tvPhrase.xPos + tvPhrase.phraseDuration
                    - adjustNoteImageWidth - tw - 5 - noteBorderWidth),
                (int) tvPhrase.yPos + trackHeight - adjustNoteImageHeight
                    + phraseNamePadding,
                (int) (tvPhrase.xPos + tvPhrase.phraseDuration - tw - 5 - noteBorderWidth),
                (int) (tvPhrase.yPos + trackHeight));

            repeatEndImage.draw(canvas);
            canvas.drawText(grouptext, tvPhrase.xPos
                    + tvPhrase.phraseDuration - tw - 5 - noteBorderWidth,
                tvPhrase.yPos + trackHeight - phraseNamePadding, paint);
          }

          // A breakout marker is drawn on an exit point that is not also a start point, placed the
          // same way as the end marker. It too appears only on the phrase's last repetition.
          if (tvPhrase.part.getPart().isGroupExitPoint()
              && !tvPhrase.part.getPart().isGroupStartPoint()) {
            if (((pRepeatCount > 0) && (tvPhrase.part
                .getPhraseRepeatIndex() + 1) == pRepeatCount)
                || (pRepeatCount == 0)) {

              String grouptext = "["
                  + String.valueOf(tvPhrase.part
                  .getPhraseBlockRepeatIndex() + 1)
                  + "/"
                  + String.valueOf(tvPhrase.part
                  .getPhraseBlockRepeatCount() + 1) + "]";

              paint.getTextBounds(grouptext, 0, grouptext.length(), rect);
              int tw = rect.width();

              float scaleFactor = notePadding
                  / repeatBreakOutImage.getLayerHeight(0);
              float ar = repeatBreakOutImage.getLayerWidth(0)
                  / repeatBreakOutImage.getLayerHeight(0);
              int adjustNoteImageHeight = (int) (repeatBreakOutImage
                  .getLayerHeight(0) * scaleFactor);
              int adjustNoteImageWidth = (int) (adjustNoteImageHeight * ar);
              repeatBreakOutImage
                  .setBounds(
                      (int) (tvPhrase.xPos + tvPhrase.phraseDuration
                          - adjustNoteImageWidth - tw - 5 - noteBorderWidth),
                      (int) tvPhrase.yPos + trackHeight
                          - adjustNoteImageHeight + phraseNamePadding,
                      (int) (tvPhrase.xPos + tvPhrase.phraseDuration - tw - 5 - noteBorderWidth),
                      (int) (tvPhrase.yPos + trackHeight));

              repeatBreakOutImage.draw(canvas);

              canvas.drawText(grouptext, tvPhrase.xPos
                      + tvPhrase.phraseDuration - tw - 5 - noteBorderWidth,
                  tvPhrase.yPos + trackHeight - phraseNamePadding, paint);
            }
          }

          // Each note box spans its duration horizontally. Vertically it extends noteBorderWidth
          // into both padding bands, so its border overlaps the phrase text areas.
          for (int testNoteCount = 0; testNoteCount < tvPhrase.noteList
              .size(); testNoteCount++) {

            TrackViewNote testTvNote = tvPhrase.noteList
                .get(testNoteCount);
            RectF rNote = new RectF(testTvNote.xPos, testTvNote.yPos
                + notePadding - noteBorderWidth, testTvNote.xPos
                + testTvNote.noteDuration, testTvNote.yPos + trackHeight
                - notePadding + noteBorderWidth);

            paint.setStyle(Paint.Style.FILL);
            color = getResources().getColor(R.color.light_yellow,
                context.getTheme());
            paint.setColor(color);

            canvas.drawRect(rNote, paint);

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(noteBorderWidth);
            paint.setColor(Color.BLACK);
            canvas.drawRect(rNote, paint);

            // The strum image is imageWidth wide from the note's left edge and fills the full
            // vertical band between the paddings. The technique name and decorations start to the
            // right of imageBounds.
            Drawable img = testTvNote.image;
            Rect imageBounds = img.getBounds();
            img.setBounds((int) (testTvNote.xPos),
                (int) (testTvNote.yPos + notePadding),
                (int) (testTvNote.xPos + testTvNote.imageWidth),
                (int) (testTvNote.yPos + trackHeight - notePadding));
            img.draw(canvas);

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.BLACK);
            paint.setTextSize((int) (noteTechniqueNameFontSize * getResources()
                .getDisplayMetrics().density));
            Rect tr = new Rect();

            paint.getTextBounds(testTvNote.noteTechnique, 0, testTvNote.noteTechnique.length(), tr);

            // The technique name is cut to the space between the image and the note's right edge.
            String techniqueName = adjustTofitNoteTechniqueName(testTvNote, imageBounds.width(), tr);

            // With decorations, the name goes at the top of the band and the icons in a row under
            // it. Without decorations, the name is drawn alone, lower down.
            if (testTvNote.noteDecorationImages != null) {

              // Vertical room for the icons: the band between paddings, minus the name height and
              // two vertical paddings. For example, trackHeight 257 and notePadding 60 give 137;
              // minus a 30 px name and 2×8 padding leaves 91.
              float hr = (int) testTvNote.yPos + trackHeight - notePadding - (testTvNote.yPos + notePadding)
                  - tr.height() - noteTechniqueNameVerticalPadding * 2;
              int idx = 0;

              LayerDrawable ld = testTvNote.noteDecorationImages
                  .get(idx);

              // A single scale, taken from the first icon's minimum height, applies to every icon
              // in the row, so all icons get the same height.
              float scaleFactor = (hr - noteDecorationVerticalSpacing)
                  / (float) (ld.getDrawable(0).getMinimumHeight());

              canvas.drawText(techniqueName, (int) (testTvNote.xPos + imageBounds.width() + noteTechniqueNameSpacing),
                  (int) (testTvNote.yPos + notePadding + noteTechniqueNameVerticalPadding + tr.height() + tr.bottom), paint);

              int imgxpos = (int) (testTvNote.xPos + imageBounds.width() + noteTechniqueNameSpacing);
              for (idx = 0; idx < testTvNote.noteDecorationImages.size(); idx++) {
                ld = testTvNote.noteDecorationImages.get(idx);
                int decorationWidth = (int) (ld.getDrawable(0).getMinimumWidth() * scaleFactor);
                int decorationEnd = imgxpos + decorationWidth;
                // Icon drawing stops at the first icon whose right edge would pass the phrase's
                // right edge.
                if (decorationEnd > (tvPhrase.xPos + tvPhrase.phraseDuration))
                  break;
                ld.setBounds(imgxpos,(int) (testTvNote.yPos + notePadding +
                        noteTechniqueNameVerticalPadding * 2 + tr.height() + noteDecorationVerticalSpacing),
                    decorationEnd,
                    (int) (testTvNote.yPos
                        + trackHeight
                        - notePadding
                        - noteDecorationVerticalSpacing));
                ld.draw(canvas);
                imgxpos += decorationWidth + noteDecorationSpacing;
              }
            } else {
              canvas.drawText(techniqueName,
                  (int) (testTvNote.xPos + imageBounds.width() + noteTechniqueNameSpacing),
                  (int) (testTvNote.yPos + notePadding + imageBounds.height() / 2), paint);
            }
          }
        }
      }
    }

    // draw playback cursor
    if (playbackPosition != -1 && ((ManageTrackListActivity) context).showPlayBackCursor()) {
      // The cursor shows only during playback and when the hosting ManageTrackListActivity allows
      // it, which requires context to be that activity.
      paint.setColor(Color.WHITE);
      // Cursor head: a white box basePlaybackCursorWidth×10 = 60 px wide, centred on the cursor,
      // spanning nameHeight above the first track.
      float bwidth = basePlaybackCursorWidth * 10 / 2.0f;
      RectF r = new RectF(playbackXPos - bwidth,
          trackList.get(0).yPos - nameHeight,
          playbackXPos + bwidth,
          trackList.get(0).yPos);
      canvas.drawRect(r, paint);
      // draw time bar
      paint.setColor(Color.WHITE);
      // Time bar, 3 px either side of the cursor (6/2 in integer arithmetic). It runs from the top
      // of the first track to the bottom of the last.
      canvas.drawRect(new RectF(playbackXPos - basePlaybackCursorWidth / 2,
          trackList.get(0).yPos,
          playbackXPos + basePlaybackCursorWidth / 2,
          trackList.get(trackList.size() - 1).yPos + trackHeight),
          paint);
      // The track reported through notifyTrackInPlay gets a red bar drawn over the white one,
      // limited to its own row.
      if (trackInPlay != null) {
        paint.setColor(Color.RED);
        canvas.drawRect(new RectF(playbackXPos - basePlaybackCursorWidth / 2,
            trackInPlay.yPos,
            playbackXPos + basePlaybackCursorWidth / 2,
            trackInPlay.yPos + trackHeight),
            paint);
      }
    }

    // Undoes the translation saved at the start of onDraw.
    canvas.restore();
  }

  /**
   * Only contentWidth changes here. pixelsPerTick and positions stay the same until the next
   * buildTrackLayout.
   */
  @Override
  protected void onSizeChanged(int width, int height, int oldw, int oldh) {

    contentWidth = (int) (width * mScaleFactor);
    contentHeight = height;
    super.onSizeChanged(width, height, oldw, oldh);
  }

  /**
   * Steps through the fling started in onFling. Each step moves mPosX by the scroller's change in
   * x, then clamps it to the content edges.
   */
  @Override
  public void computeScroll() {
    super.computeScroll();

    // Update scroller to new position
    boolean newVal = mScroller.computeScrollOffset();
    if (newVal) {
      int currentX = mScroller.getCurrX();
      float dx = mScroller.getStartX();

      // Scroll the view relative to last position.
      if (scrollX == -1) {
        // On the first step after a fling, the change is measured from the fling start x. On later
        // steps it is measured from the previous x.
        mPosX += (currentX - dx); // dx : this is x position to start
        // scrolling from
        scrollX = currentX;
      } else {
        mPosX += (currentX - scrollX);
        scrollX = currentX;
      }

      // bound to edges of strip
      if (currentX < dx)
        // Test if scrolling left
        if (mPosX < (float) ((-1) * contentWidth + deviceWidthinPixels)) {
          // Scrolling left stops when the right content edge reaches the screen's right edge:
          // mPosX = −(contentWidth − screen width).
          mPosX = (contentWidth - deviceWidthinPixels)
              * (-1);
        }
      // Scrolling right stops when the left content edge reaches x = 0.
      if (currentX >= dx)
        // Test if scrolling right
        if (mPosX > 0)
          mPosX = 0;

      // Repainting triggers another computeScroll call, which keeps the fling moving until the
      // scroller finishes.
      invalidate();
    }
  }

  /**
   * The scale detector sees every event before the gesture detector, so a pinch and a drag can
   * both act on the same event stream.
   */
  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    // Let the ScaleGestureDetector inspect all events.
    boolean scaleHandled = mScaleDetector.onTouchEvent(ev);

    // touch event is consumed, either scroll or fling
    return mDetector.onTouchEvent(ev) || scaleHandled || super.onTouchEvent(ev);
  }

  /**
   * Runs two passes over the model. The first finds the longest track in ticks to set
   * pixelsPerTick. The second builds the track, phrase and note records with pixel positions and
   * scaled images. It needs sh and a non-zero contentWidth, and it runs again on each pinch and on
   * a double-tap reset.
   */
  public void buildTrackLayout() {
    trackList = new ArrayList<TrackViewTrack>();

    // This local list of model tracks hides the field. The view records go into this.trackList.
    ArrayList<StrumpyTrack> trackList = sh.getTracks();

    longestTrackDurationInTicks = 0.f;

    for (int trackCount = 0; trackCount < trackList.size(); trackCount++) {
      StrumpyTrack st = trackList.get(trackCount);
      ArrayList<PhraseRepeatGroup> prgList = sh.buildRepeatGroups(st);

      float x = 0.0f;
      // Iterate through groups of phrases that represent repeats
      for (int prgCount = 0; prgCount < prgList.size(); prgCount++) {
        PhraseRepeatGroup prg = prgList.get(prgCount);
        ArrayList<PhraseRepeatGroupPart> prgParts = prg.getFlattenedStrumParts();
        // Loop through phrases
        phraseList = new ArrayList<TrackViewPhrase>(1);
        for (int phraseCount = 0; phraseCount < prgParts.size(); phraseCount++) {
          PhraseRepeatGroupPart prgPart = prgParts.get(phraseCount);
          StrumPart phrase = prgPart.getPart();
          x += phrase.getDurationInTicks(sh.getMidiResolution());
        }

      }
      if (x > longestTrackDurationInTicks)
        longestTrackDurationInTicks = x;
    }

    // For example, contentWidth 1080 and a longest track of 7680 ticks give 0.140625 px per tick.
    // With no phrases at all the divisor is 0 and the float result is infinite or NaN.
    pixelsPerTick = (float) ((contentWidth * 1.0) / longestTrackDurationInTicks);

    // Approximate screen dpi: density × 160.
    int mDensity = (int) (getResources().getDisplayMetrics().density * DisplayMetrics.DENSITY_MEDIUM);

    // Scales from the 280-dpi reference to this screen. An integer result of 0 falls back to the
    // unscaled base.
    trackHeight = baseTrackHeight * mDensity / DisplayMetrics.DENSITY_280;
    trackHeight = (trackHeight > 0) ? trackHeight : baseTrackHeight;

    // Track-name metrics: the font's bottom extent becomes trackNamePadding, and trackSpacing adds
    // one line height. The first track starts at trackSpacing, which leaves room above it for the
    // name row.
    Rect r = new Rect();
    paint.setTextSize((int) (trackNameFontSize * getResources().getDisplayMetrics().density));
    paint.getTextBounds("Sample gg Text yyy", 0, 18, r);
    sampleTextHeight = r.height();
    Paint.FontMetrics fmd = paint.getFontMetrics();
    trackNamePadding = (int) (fmd.bottom);
    float currentY = 0.f;
    trackSpacing = trackNamePadding + sampleTextHeight;
    currentY = trackSpacing;

    // Phrase-font metrics set notePadding to one text line plus two paddings. That band height is
    // used both for the phrase name at the top and for the footer at the bottom.
    paint.setTextSize((int) (phraseNameFontSize * getResources().getDisplayMetrics().density));
    paint.getTextBounds("Sample gg Text yyy", 0, 18, r);
    sampleTextHeight = r.height();
    fmd = paint.getFontMetrics();
    phraseNamePadding = (int) fmd.bottom;
    notePadding = sampleTextHeight + phraseNamePadding * 2;
    noteTechniqueNameSpacing = baseNoteTechniqueNameSpacing * mDensity / DisplayMetrics.DENSITY_280;
    noteDecorationSpacing = baseNoteDecorationSpacing * mDensity / DisplayMetrics.DENSITY_280;
    noteTechniqueNameVerticalPadding = baseNoteTechniqueNameSpacing * mDensity / DisplayMetrics.DENSITY_280;
    noteDecorationVerticalSpacing = baseNoteDecorationVerticalSpacing * mDensity / DisplayMetrics.DENSITY_280;
    int id = 0;

    // Loop through tracks
    for (int trackCount = 0; trackCount < trackList.size(); trackCount++) {
      StrumpyTrack st = trackList.get(trackCount);

      // Each track record starts a new phrase list, and the phraseList field points to it while
      // its phrases are added.
      TrackViewTrack tvTrack = new TrackViewTrack();
      tvTrack.name = st.getName();
      this.trackList.add(tvTrack);
      tvTrack.xPos = 0.0f;
      tvTrack.yPos = currentY;
      tvTrack.phraseList = phraseList = new ArrayList<TrackViewPhrase>(1);
      tvTrack.modelTrack = st;

      // Repeat groups are rebuilt from the model here, separately from the first pass.
      ArrayList<PhraseRepeatGroup> prgList = sh.buildRepeatGroups(st);
      float trackDuration = 0.0f;
      // phraseX, noteX and the tick offsets carry across all phrases of the track, so note
      // positions are measured from the track start, not the phrase start.
      float phraseX = 0.0f;
      float noteX = 0.0f;
      int clockTickOffset = 0;
      int durationInClockTicks = 0;
      int noteClockTickOffset = 0;
      // Iterate through groups of phrases that represent repeats
      for (int prgCount = 0; prgCount < prgList.size(); prgCount++) {
        PhraseRepeatGroup prg = prgList.get(prgCount);
        ArrayList<PhraseRepeatGroupPart> prgParts = prg
            .getFlattenedStrumParts();

        // Loop through phrases
        for (int phraseCount = 0; phraseCount < prgParts.size(); phraseCount++) {
          PhraseRepeatGroupPart prgPart = prgParts.get(phraseCount);
          StrumPart phrase = prgPart.getPart();

          // One record per flattened phrase part, laid end to end at phraseX.
          TrackViewPhrase tvPhrase = new TrackViewPhrase();
          tvPhrase.phraseTrack = tvTrack;
          phraseList.add(tvPhrase);
          tvPhrase.part = prgPart;
          tvPhrase.xPos = phraseX;
          tvPhrase.yPos = currentY;
          tvPhrase.phraseDuration = phrase
              .getDurationInTicks(sh.getMidiResolution())
              * pixelsPerTick;
          tvPhrase.startClockTicks = clockTickOffset;

          // Start time text is formed from the phrase's start tick, the tempo and the MIDI
          // resolution.
          tvPhrase.startTime = MusicHelper.getTimeFromClockTickOffset(
              tvPhrase.startClockTicks, sh.getTempo(), sh.getMidiResolution());
          tvPhrase.durationInClockTicks = phrase.getDurationInTicks(sh.getMidiResolution());

          durationInClockTicks += tvPhrase.durationInClockTicks;
          float phraseEnd = trackDuration + tvPhrase.durationInClockTicks;

          // Label format is phrase name, its notes in brackets, then the track name.
          tvPhrase.name = phrase.getName() + " (" + phrase.getNotes() + ")"
              + " "
              + tvTrack.name;

          clockTickOffset += phrase
              .getDurationInTicks(sh.getMidiResolution());

          ArrayList<StrumElement> notes = phrase
              .getStrumElements();

          // The noteList field points to this phrase's note list while the notes are added.
          tvPhrase.noteList = noteList = new ArrayList<TrackViewNote>(1);

          // Loop through notes
          for (int noteCount = 0; noteCount < notes.size(); noteCount++) {
            StrumElement note = notes.get(noteCount);
            TrackViewNote tvNote = new TrackViewNote();
            tvPhrase.noteList.add(tvNote);
            tvNote.noteTrack = tvTrack;
            tvNote.notePhrase = tvPhrase;
            tvNote.xPos = noteX;
            tvNote.yPos = currentY;
            tvNote.noteDuration = note
                .getnoteTickDuration(sh.getMidiResolution())
                * pixelsPerTick;
            tvNote.noteTechnique = StrumTechniqueModel
                .getName(note.getDirection());
            tvNote.modelNote = note;
            tvNote.durationInClockTicks = note
                .getnoteTickDuration(sh.getMidiResolution());

            noteX += note.getnoteTickDuration(sh.getMidiResolution()) * pixelsPerTick;

            tvNote.startClockTicks = noteClockTickOffset;
            noteClockTickOffset += note.getnoteTickDuration(sh.getMidiResolution());

            // The strum element chooses its resource name from its index and neighbouring
            // elements. The drawable is then taken from imageStore or loaded reflectively and
            // cached.
            String resourceName = note.getStrumElementResourceName(noteCount, notes, context);

            LayerDrawable d = (LayerDrawable) imageStore
                .get(resourceName);
            if (d == null) {
              try {
                id = R.drawable.class.getField(resourceName).getInt(
                    null);
              } catch (Exception e) {
                Log.e("MyTag", "Failure to get drawable id.", e);
              }
              Drawable dr = context.getResources().getDrawable(id, context.getTheme());
              Drawable[] layers = new Drawable[1];
              layers[0] = dr;
              d = new LayerDrawable(layers);

              // add drawable to store
              imageStore.put(resourceName, d);
            }

            // A tie stacks the cached strum image under a tie overlay in a new two-layer drawable.
            // This drawable is not cached, so each tie has its own instance.
            if (note.getDirection() == StrumElement.TIE) {
              // get tie drawable
              Drawable tie = context.getResources().getDrawable(R.drawable.tie, context.getTheme());
              Drawable[] layers = new Drawable[2];
              layers[0] = d.getDrawable(0);
              layers[1] = tie;
              d = new LayerDrawable(layers);
            }

            float scaleFactor = 1;

            // The vertical fit fills the band between paddings. For example, trackHeight 257 and
            // notePadding 60 give 137/250 = 0.548.
            scaleFactor = (float) ((trackHeight - 2 * notePadding) / (noteImageHeight * 1.0));

            // The scale is capped at 1. A note narrower than 150 px is also capped at
            // noteDuration/150; for example, a 60 px note gives min(0.4, 0.548) = 0.4, which makes
            // a 60×100 image.
            if (tvNote.noteDuration >= noteImageWidth)
              scaleFactor = Math.min(1, scaleFactor);
            else
              scaleFactor = Math.min(
                  tvNote.noteDuration / noteImageWidth,
                  scaleFactor);

            int STRUM_IMAGE_WIDTH = (int) (noteImageWidth * scaleFactor);
            int STRUM_IMAGE_HEIGHT = (int) (noteImageHeight * scaleFactor);

            tvNote.imageWidth = STRUM_IMAGE_WIDTH;
            tvNote.imageHeight = STRUM_IMAGE_HEIGHT;

            // mutate() separates this drawable's state from others loaded from the same resource.
            Drawable mutant = d.mutate();
            tvNote.image = mutant;

            // Decorations are added in this order: speaker for velocity, clock for delay, span,
            // then pitch bend. The list stays null when none apply, and onDraw checks for that.
            ArrayList<LayerDrawable> nd = null;
            // collect decoration images for note attributes that have been set
            if (note.isVelocityOverridden()) {
              if (nd == null)
                nd = new ArrayList<LayerDrawable>();
              nd.add((LayerDrawable) imageStore.get("speaker"));
            }
            if (note.isDelayOverridden()) {
              if (nd == null)
                nd = new ArrayList<LayerDrawable>();
              nd.add((LayerDrawable) imageStore.get("clock_delay"));
            }
            if (note.isSpanOverridden()) {
              if (nd == null)
                nd = new ArrayList<LayerDrawable>();
              nd.add((LayerDrawable) imageStore.get("span"));
            }
            if (note.isPitchBendActive()) {
              if (nd == null)
                nd = new ArrayList<LayerDrawable>();
              nd.add((LayerDrawable) imageStore.get("pitchbend"));
            }

            tvNote.noteDecorationImages = nd;

          }

          // Moves the next phrase's x along by this phrase's tick length in pixels.
          phraseX += phrase.getDurationInTicks(sh.getMidiResolution()) * pixelsPerTick;
          trackDuration = phraseEnd + phrase.getDurationInTicks(sh.getMidiResolution()) * pixelsPerTick;

        }
      }
      tvTrack.trackDuration = trackDuration;
      tvTrack.durationInClockTicks = durationInClockTicks;

      // Rows are stacked trackHeight + trackSpacing apart.
      if (trackDuration >= 0.f)
        currentY += trackHeight + trackSpacing;

    }
  }


  /**
   * Gives context-menu handlers this view. onLongPress attaches the selected phrase and note to it
   * as tags before opening the menu.
   */
  @Override
  protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
    return new TrackViewControllerContextMenuInfo(this);
  }

  public static class TrackViewControllerContextMenuInfo implements ContextMenu.ContextMenuInfo {
    public TrackViewController targetView;

    public TrackViewControllerContextMenuInfo(View targetView) {
      this.targetView = (TrackViewController) targetView;
    }
  }

  /**
   * Multiplies the zoom, clamps it, sets contentWidth to screen width × zoom and rebuilds the
   * layout. It then rescales mPosX so the same share of the content stays at the left edge. For
   * example, going from 1080 to 2160 px wide moves mPosX from −540 to −1080.
   */
  private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    @Override
    public boolean onScale(ScaleGestureDetector detector) {

      int prevWidth = contentWidth;

      mScaleFactor *= detector.getScaleFactor();
      scalePointX = detector.getFocusX();
      scalePointY = detector.getFocusY();

      // Don't let the object get too small or too large.
      mScaleFactor = Math.max(1f,
          Math.min(mScaleFactor, 300.0f));

      // The width and height of screen when scale is 1.0f
      // (i.e no scaling)
      contentWidth = (int) (dr.width() * mScaleFactor);

      // The layout must be rebuilt before mPosX is rescaled so pixelsPerTick matches the new
      // width.
      buildTrackLayout();

      mPosX = mPosX * contentWidth / prevWidth;

      // Request invalidate.
      invalidate();

      return true;
    }
  }

  private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
    private static final String DEBUG_TAG = "Gestures";

    /**
     * Dragging moves the view on both axes. Unlike a fling, it is not clamped to the content
     * edges.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
      mPosX = mPosX - distanceX;
      mPosY = mPosY - distanceY;

      invalidate();

      return true;
    }

    /**
     * Stops any fling in progress. Returning true is required for the detector to receive the rest
     * of the gesture.
     */
    @Override
    public boolean onDown(MotionEvent event) {
      mScroller.forceFinished(true);
      return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2,
                           float velocityX, float velocityY) {
      // Stop previous scrolling if any.
      mScroller.forceFinished(true);
      // Tells computeScroll to measure the first step from the fling start.
      scrollX = -1;

      // Only horizontal velocity is used. The start x is the raw screen x of the first touch, the
      // range is ±contentWidth and y is held at 0.
      mScroller.fling((int) e1.getRawX(), (int) e1.getRawY(), (int) velocityX, 0,
          -contentWidth,
          contentWidth, 0, 0);

      postInvalidate();

      return true;

    }

    /**
     * A long press on a note tags this view with the note and its phrase, then opens the context
     * menu. This requires context to be an Activity. A long press on empty space does nothing.
     */
    @Override
    public void onLongPress(MotionEvent e) {
      // find which note is on the screen where the tap occurred
      TrackViewNote tvNote = findNoteInView((int) (e.getX()), (int) (e.getY()));

      // Context menu handling

      if (tvNote != null) {
        // pass the trackviewphrase and note back
        TrackViewPhrase mPhrase = tvNote.notePhrase;
        viewTrackView.setTag(R.id.trackviewphraseviewtag, mPhrase);
        viewTrackView.setTag(R.id.trackviewnoteviewtag, tvNote);
        ((Activity) context).openContextMenu(viewTrackView);
      }
    }

    /**
     * Tapping a note opens the edit dialog with the element and its phrase's part. Tapping empty
     * space resets the scroll without changing the zoom.
     */
    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {

      // find which note is on the screen where the tap occurred
      TrackViewNote tvNote = findNoteInView((int) (event.getX()), (int) (event.getY()));

      if (tvNote != null) {
        // pass note to a dialog where attributes can be altered
        showStrumElementEditDialog(tvNote.modelNote, tvNote.notePhrase.part.getPart());
      } else {
        // Reset scroll position
        mPosX = 0;
        mPosY = 0;
        invalidate();
      }

      return true;
    }

    /**
     * A double tap on empty space resets both the scroll and contentWidth to the screen width,
     * then rebuilds the layout. A double tap on a note leaves the view unchanged.
     */
    @Override
    public boolean onDoubleTap(MotionEvent event) {
      TrackViewNote tvNote = findNoteInView((int) (event.getX()), (int) (event.getY()));

      if (tvNote == null) {
        // Reset
        mPosX = 0;
        mPosY = 0;
        contentWidth = deviceWidthinPixels;
        buildTrackLayout();
        invalidate();
      }

      return true;
    }

    private void showStrumElementEditDialog(StrumElement strumElement, StrumPart strumPart) {
      StrumElementEditDialogFragment strumElementEditDialogFragment = StrumElementEditDialogFragment.newInstance(strumElement, strumPart);
      // The dialog is given this view so it can reach the view.
      strumElementEditDialogFragment.setTrackViewController(viewTrackView);
      strumElementEditDialogFragment.show(fragmentManager, "dialog");
    }

  }

  private class mListener extends GestureDetector.SimpleOnGestureListener {
    @Override
    public boolean onDown(MotionEvent event) {
      return true;
    }
  }

  /**
   * Maps a touch to a note by removing the translation, then filtering by track row, phrase
   * x-range and note x-range. The whole trackHeight counts as a hit, padding bands included.
   */
  private TrackViewNote findNoteInView(int evx, int evy) {
    int x = (int) (evx - mPosX);     // compensate for scroll position
    int y = (int) (evy - mPosY);

    for (int trackCount = 0; trackCount < trackList.size(); trackCount++) {
      TrackViewTrack tvtt = trackList.get(trackCount);
      if ((y >= tvtt.yPos) && (y <= (tvtt.yPos + trackHeight))) {
        for (int phraseCount = 0; phraseCount < tvtt.phraseList.size(); phraseCount++) {
          TrackViewPhrase tvp = tvtt.phraseList.get(phraseCount);
          if (((x >= tvp.xPos) && (x <= (tvp.xPos + tvp.phraseDuration)))) {
            for (int noteCount = 0; noteCount < tvp.noteList.size(); noteCount++) {
              TrackViewNote tvnn = tvp.noteList.get(noteCount);
              if (((x >= tvnn.xPos) && (x <= (tvnn.xPos + tvnn.noteDuration)))) {
                // On a shared edge, the first match in list order wins.
                return tvnn;
              }
            }
          }
        }
      }
    }

    // Returned when the point falls outside every note, including the gaps between track rows.
    return null;

  }

  /**
   * Loads a drawable by resource name into a one-layer LayerDrawable. A failed lookup is logged
   * and the id stays 0.
   */
  private LayerDrawable loadImage(String name) {
    int id = 0;
    try {
      id = R.drawable.class.getField(name).getInt(null);
    } catch (Exception e) {
      Log.e("MyTag", "Failure to get drawable id.", e);
    }
    Drawable dr = context.getResources().getDrawable(id, context.getTheme());
    Drawable[] layers = new Drawable[1];
    layers[0] = dr;
    LayerDrawable d = new LayerDrawable(layers);
    return d;
  }


  /**
   * Cuts the technique name to fit the space right of the image. Characters are kept in proportion
   * to the space, minus one as a margin. For example, 60 px free for a 10-character, 120 px name
   * keeps 60×10/120−1 = 4 characters. At least one character is kept when any space exists, and an
   * empty string is returned when there is none.
   */
  private String adjustTofitNoteTechniqueName(TrackViewNote tvNote, int imgWidth, Rect tr) {
    String noteName = new String(tvNote.noteTechnique);
    int width = (int) tvNote.noteDuration;
    String truncated = "";
    width -= (imgWidth + noteTechniqueNameSpacing);
    if (width > 0) {
      if (tr.width() > width) {
        int strlen = width * noteName.length() / tr.width();
        truncated = (strlen>1)? noteName.substring(0, (strlen - 1)) : noteName.substring(0,1);
      } else {
        truncated = noteName;
      }
    } else {
      truncated = "";
    }

    return truncated;
  }

  /**
   * Same proportional cut as the other fit helpers, measured against the full phrase width.
   */
  private String adjustTofitPhraseFooter(String inText, TrackViewPhrase tPhrase, Rect rect) {

    String text = new String(inText);
    String truncated = "";
    int width = (int) tPhrase.phraseDuration;
    if (width > 0) {
      if (rect.width() > width) {
        int strlen = (width * text.length()) / rect.width();
        truncated = (strlen>1)? text.substring(0, (strlen - 1)) : text.substring(0,1);
      } else {
        truncated = text;
      }
    } else {
      truncated = "";
    }

    return truncated;
  }

  /**
   * Same proportional cut, applied to the phrase label against the phrase width. A phrase under 1
   * px wide gets no label.
   */
  private String adjustTofitPhraseName(TrackViewPhrase tvPhrase,
                                       Rect rect) {

    String phraseName = new String(tvPhrase.name);
    int width = (int) tvPhrase.phraseDuration;
    String truncated = "";
    if (width > 0) {
      if (rect.width() > width) {
        int strlen = width * phraseName.length() / rect.width();
        truncated = (strlen > 1) ? phraseName.substring(0, (strlen - 1)) : phraseName.substring(0, 1);
      } else {
        truncated = phraseName;
      }
    } else {
      truncated = "";
    }

    return truncated;
  }

  public void setStrumpyHandler(StrumpyHandler sh) {
    this.sh = sh;
  }

  /**
   * Called for each clock pulse. Pulse 0 sets the starting offset and page. Later pulses turn
   * elapsed time into a cursor x, and the view moves a screen width left whenever the cursor
   * enters the next page.
   */
  public void updatePlaybackPosition(int currentClockPulse) {
    this.playbackPosition = currentClockPulse;

    //  1 clock tick = 1/(strumpyModel.getMidiResolution()*strumpyModel.getTempo()/60000.f)
    float clockTicks = (sh.getMidiResolution() * sh.getTempo()) / 60000.0f;

    // At the start of playback, the duplicate-pulse tracking and page compensation are reset.
    if (playbackPosition == 0) {
      lastPlaybackPosition = currentClockPulse;
      frameOffsetCompensation = 0;

      // Seekbar start: the offset is that percentage of the longest track, and the view jumps to
      // the page that holds it. For example, 50% of 7680 ticks is 3840; at 0.5 px/tick that is
      // 1920 px; with a 1080 px screen, 1920/1080 gives page 1 and mPosX −1080.
      if (seekbarPlaybackPosition > 0 && !playElementSelected) {
        sh.getSequence();
        playbackCursorOffset = (seekbarPlaybackPosition * longestTrackDurationInTicks) / 100.f;
        calculatedPlaybackLengthInClicks = (int) (longestTrackDurationInTicks - playbackCursorOffset);

        mPosX = 0.f;
        invalidate();

        playbackFrame = (int) (((playbackCursorOffset * pixelsPerTick)) / deviceWidthinPixels);
        mPosX = -(deviceWidthinPixels * playbackFrame);

        frameOffsetCompensation = playbackFrame;
        invalidate();
      } else {
        // With an offset already set elsewhere, the view scrolls left just enough to show the
        // start if it lies left of the visible area. The page index is then counted from the
        // current view position.
        if (playbackCursorOffset > 0.f) {
          if ((playbackCursorOffset * pixelsPerTick) < (mPosX * (-1.f))) {
            mPosX = -1.f * (playbackCursorOffset * pixelsPerTick);
            invalidate();
          }
          // need to track the current frame that the view is rendering into
          playbackFrame = (int) (((playbackCursorOffset * pixelsPerTick) - (mPosX * (-1.f))) / deviceWidthinPixels);
        } else {
          // With no offset, playback starts at page 0 with the view at the left edge.
          playbackFrame = 0;
          mPosX = 0.f;
        }

        invalidate();
      }
    }

    // The value −1 skips cursor movement and leaves only the final repaint.
    if (currentClockPulse != -1) {

      // Track viewport movement for large strips only

      // Only update position if clock tick has changed
      // There can be two notifications that the clock has actually ticked for example in the case of MIDI, track for any case where the same clock count is raised twice.
      // This should only occur at the very beginning of the playback.
      // If both tracks have content at the very beginning playback will happen as two threads one for each track. This could result in the cursor being on different clocks even on the very start up.
      if (currentClockPulse > 0 && lastPlaybackPosition == currentClockPulse)
        invalidate();
      else {
        // The pulse is recorded so a repeat of it is ignored.
        this.lastPlaybackPosition = currentClockPulse;

        // For example, with resolution 480 and tempo 120, clockTicks = 0.96, so pulse 1000 gives
        // 960 elapsed ticks before the offset is added.
        float elapsedTicks = currentClockPulse * clockTicks;
        float x = elapsedTicks + playbackCursorOffset;


        // With a play element selected, the cursor stops after offset plus calculated length.
        // Otherwise it stops at the end of the longest track, and past the limit it does not move.
        boolean limitMet = false;
        if (playElementSelected) {
          limitMet = x > (calculatedPlaybackLengthInClicks + playbackCursorOffset);
        } else if (x > longestTrackDurationInTicks)
          limitMet = true;

        if (!limitMet) {
          playbackXPos = x * pixelsPerTick;

          // Scroll the view if the cursor extends past the right boundary
          if (currentClockPulse != 0) {
            float playbackFramePosition = mPosX;
            // The page index is the cursor's screen x (content x plus the translation) divided by
            // the screen width, plus the pages already advanced. When it passes playbackFrame, the
            // view moves one screen width left.
            int currentDisplayFrame = (int) (((elapsedTicks * pixelsPerTick) + (playbackCursorOffset * pixelsPerTick) -
                (playbackFramePosition * (-1.f)) + (frameOffsetCompensation * deviceWidthinPixels)) / deviceWidthinPixels);
            if (currentDisplayFrame > playbackFrame) {
              mPosX = playbackFramePosition - deviceWidthinPixels;
              frameOffsetCompensation++;
              playbackFrame = currentDisplayFrame;
            }
          }
        }
      }
    }

    invalidate();
  }

  /**
   * Clears any previous offset so the next pulse 0 recomputes it from this percentage.
   */
  public void setSeekbarPlaybackPosition(int progress) {
    this.seekbarPlaybackPosition = progress;
    setPlaybackCursorOffset(0.f);
  }

  /**
   * Turns a percentage into a start tick. It takes the latest start of a final playable note (not
   * a rest or tie) across all tracks, scales it by pc, then returns the earliest playable note
   * start strictly after that cut-off in any track. For example, last starts of 1920 and 3840 give
   * 3840; at 50% the cut-off is 1920; first starts after it of 2400 and 2000 return 2000. It
   * returns 0 when no such note exists.
   */
  public float getPartialPlaybackCursorStartTime(int pc) {
    // find the latest playable note start across all tracks
    int mx = 0;
    for (int tracks = 0; tracks < trackList.size(); tracks++) {
      // −1 marks a track with no playable note, so it cannot raise the maximum.
      int stick = -1;
      TrackViewTrack tvTrack = trackList.get(tracks);
      // find the last phrase followed by the last button on last beat played
      for (int tp = tvTrack.phraseList.size() - 1; tp > -1; tp--) {
        TrackViewPhrase tvp = tvTrack.phraseList.get(tp);
        // find the last note that was not a rest or tie
        for (int tn = tvp.noteList.size() - 1; tn > -1; tn--) {
          TrackViewNote tvn = tvp.noteList.get(tn);
          StrumElement note = tvn.modelNote;
          if ((note.getDirection() != StrumElement.REST_STRUM_DIRECTION) &&
              (note.getDirection() != StrumElement.TIE)) {
            stick = tvn.startClockTicks;
            break;
          }
        }
        if (stick != -1)
          break;
      }
      if (stick > mx)
        mx = stick;
    }
    // scale the latest note start by the given percentage
    mx = mx * pc / 100;
    // Integer.MAX_VALUE is the "nothing found yet" marker. It is compared at the end to decide
    // whether to return 0.
    int minstick = 0;
    float mstick = (float) Integer.MAX_VALUE;
    int stick = 0;
    for (int tracks = 0; tracks < trackList.size(); tracks++) {
      TrackViewTrack tvTrack = trackList.get(tracks);
      boolean found = false;
      // find the first phrase holding a playable note after the cut-off
      for (int tp = 0; tp < tvTrack.phraseList.size(); tp++) {
        TrackViewPhrase tvp = tvTrack.phraseList.get(tp);
        // find the first note after the cut-off that is not a rest or tie
        for (int tn = 0; tn < tvp.noteList.size(); tn++) {
          TrackViewNote tvn = tvp.noteList.get(tn);
          StrumElement note = tvn.modelNote;
          if ((note.getDirection() != StrumElement.REST_STRUM_DIRECTION) &&
              (note.getDirection() != StrumElement.TIE)) {
            if (tvn.startClockTicks > mx) {
              stick = tvn.startClockTicks;
              found = true;
              break;
            }
          }
        }
        if (found)
          break;
      }
      // A track with no playable note after the cut-off takes no part.
      if (found && stick < mstick) {
        // Keeps the smallest qualifying start across tracks.
        minstick = stick;
        mstick = stick;
      }
    }
    if (mstick != Integer.MAX_VALUE)
      return minstick;
    else
      return 0.f;
  }

  public int getCalculatedPlaybackLengthInClicks() {
    return calculatedPlaybackLengthInClicks;
  }

  public boolean getPlayElementSelected() {
    return playElementSelected;
  }

  public float getPlaybackCursorOffset() {
    return playbackCursorOffset;
  }

  public int getSeekbarPlaybackPosition() {
    return seekbarPlaybackPosition;
  }

  public ArrayList<TrackViewTrack> getTrackList() {
    return trackList;
  }

  /**
   * Selects the track that onDraw overlays in red. Null removes the overlay.
   */
  public void notifyTrackInPlay(TrackViewTrack trackViewTrack) {
    this.trackInPlay = trackViewTrack;
  }

  public void setCalculatedPlaybackLengthInClicks(int calculatedPlaybackLengthInClicks) {
    this.calculatedPlaybackLengthInClicks = calculatedPlaybackLengthInClicks;
  }


  public void setPlayElementSelected(boolean playElementSelected) {
    this.playElementSelected = playElementSelected;
  }


  /**
   * Read when a pulse of 0 arrives and for every cursor position. setSeekbarPlaybackPosition
   * clears it.
   */
  public void setPlaybackCursorOffset(float playbackCursorOffset) {
    this.playbackCursorOffset = playbackCursorOffset;
  }
}
