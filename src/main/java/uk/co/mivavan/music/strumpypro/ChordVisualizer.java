/*
 * A horizontally scrollable, pinch-zoomable seven-octave piano keyboard view that shows and edits
 * a chord of up to six notes. The constructor builds 84 named keys, and buildControl lays them out
 * from controlWidth, which onMeasure, zooming and the scale setter all recompute. Taps, long
 * presses, flings and pinches are handled only when the view is editable. They update the shared
 * state (mPosX, the pressed flags on keys, the six noteNames slots and selectedNoteCount), notify
 * the registered listeners and redraw. onDraw paints white keys, then black keys, then a backboard
 * across the top that lists the chord, and it refreshes the accessibility description.
 */
package uk.co.mivavan.music.strumpypro;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.OverScroller;

import androidx.core.view.GestureDetectorCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class    ChordVisualizer extends View {
    /**
     * Horizontal offset of the keyboard content in pixels, applied through canvas translation in
     * onDraw and subtracted from tap x before hit-testing; scrolling and fling bounds keep it at
     * or below zero.
     */
    private float     mPosX;
    private float     mPosY;

    public static final float KEY_TIP_RADIUS_X = 15;
    public static final float KEY_TIP_RADIUS_Y = 12;

    public static final float NOTE_NAME_WIDTH_RATIO_OF_KEY_WIDTH = 0.5f;
    // Nested class definitions
    public interface ChordVisualizerNoteSelectionEventInterface{
        /**
         * Receives the count of currently pressed keys, not the note names, each time the
         * selection changes.
         */
        void onChordVisualizerSelectionEvent(int note);
    }
    /**
     * One piano key: its name such as "C#/Db3", its colour, and its geometry in content
     * coordinates, which buildControl sets. selectionIndex records which of the six noteNames
     * slots a pressed key fills.
     */
    class Key{
        private String name;
        private float width=0;
        private float length=0;
        boolean isWhiteNote = true;
        float xPosition=0;
        float yPosition=0;
        boolean isPressed=false;
        private int selectionIndex=0;

        public Key(String name) {
            this.name = name;
        }

        public float   getLength()                      { return length; }
        public String  getName()                        { return name; }
        public int     getSelectionIndex()              { return selectionIndex; }
        public float   getWidth()                       { return width; }
        public float   getXPosition()                   { return xPosition; }
        public float   getYPosition()                   { return yPosition; }
        public boolean isPressed()                      { return isPressed; }
        public boolean isWhiteNote()                    { return isWhiteNote; }
        public void    setIsPressed(boolean isPressed)  { this.isPressed = isPressed; }
        public void    setIsWhiteNote(boolean isWhiteNote) { this.isWhiteNote = isWhiteNote; }
        public void    setLength(float length)          { this.length = length; }
        public void    setSelectionIndex(int selectionIndex) { this.selectionIndex = selectionIndex; }
        public void    setWidth(float width)            { this.width = width; }
        public void    setXPosition(float xPosition)    { this.xPosition = xPosition; }
        public void    setYPosition(float yPosition)    { this.yPosition = yPosition; }
    }
    private class mListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }
    }
    private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        private static final String DEBUG_TAG = "Gestures";
        /**
         * Shares the same Key objects as the outer view, so pressed flags set here show up in
         * onDraw and in getSelectedNoteCount.
         */
        private Key[]           instrumentKeys;

        public MyGestureListener(Key[] instruments) {
            this.instrumentKeys = instruments;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                float distanceX, float distanceY) {

            // Once the content has moved past the left edge, this call only snaps it back to zero
            // and ignores distanceX; the next scroll event moves it again.
            if(mPosX > 0){
                mPosX = 0; // Left boundary condition
            }
            else{
                mPosX -= distanceX;
            }
            // Key positions do not depend on mPosX, so rebuilding here only refreshes the layout
            // values from the current controlWidth.
            buildControl();
            postInvalidate();
            return true;
        }
        @Override
        public boolean onDown(MotionEvent event) {
            // Stops a running fling so that a touch grabs the keyboard where it currently is.
            mScroller.forceFinished(true); // Halt any active scroll that was running
            return true;
        }
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2,
                               float velocityX, float velocityY) {
            mScroller.forceFinished(true);
            // Marks the fling as fresh, so the first computeScroll step measures from the
            // scroller's start X rather than from a previous position.
            scrollX = -1;
            // Horizontal-only fling: the Y velocity is zero and the Y range is pinned to 0. X may
            // travel between -controlWidth and +controlWidth from the raw touch X; computeScroll
            // turns the scroller positions into changes of mPosX.
            mScroller.fling( (int) e1.getRawX(),
                            (int) e1.getRawY(),
                            (int) velocityX,
                            0,
                            (int) -controlWidth,
                            (int) controlWidth,
                            0,
                            0);

            postInvalidate();
            return true;
        }
        @Override
        public void onLongPress(MotionEvent event) {
            // Long press clears the whole chord. Listeners are then notified with a count of zero,
            // because every key has been unpressed.
            for(int i = 0;i < instrumentKeys.length;i++){
                instrumentKeys[i].setIsPressed(false);  // Make sure none of the notes are highlighted
            }
            // Remove all the notes
            clearNoteNames();
            notifyNoteSelectionEventListeners();
            invalidate();
        }
        @Override
        public boolean onSingleTapConfirmed(MotionEvent motionEvent){
            float x = motionEvent.getX();
            float y = motionEvent.getY();
            // Key positions are in content coordinates, so the scroll offset is removed first. For
            // example, a tap at x=100 with mPosX=-500 tests content x=600.
            Key currKey = findKey(x - mPosX, y);    // Check if a key was hit - account for scrolling
            if(currKey != null){
                // A pressed key is toggled off. The slot it recorded in selectionIndex is set back
                // to "None", so that slot can be reused by the next tap.
                if(currKey.isPressed){
                    currKey.setIsPressed(false);
                    noteNames[currKey.getSelectionIndex()] = "None";    // Note deleted from selection - reflect in the note names
                    selectedNoteCount--;
                    notifyNoteSelectionEventListeners();
                }
                else{
                    // At most six notes, one per noteNames slot. A tap on an unpressed key is
                    // ignored when six are already selected or no slot is free.
                    if(selectedNoteCount < 6 && Arrays.asList(noteNames).contains("None")){
                        currKey.setIsPressed(true);
                        selectedNoteCount++;
                        // Listeners are notified before the name is written, but they receive
                        // getSelectedNoteCount, which counts pressed flags, so the new key is
                        // already included.
                        notifyNoteSelectionEventListeners();
                        // Fills the lowest "None" slot.
                        for(int i=0;i<noteNames.length;i++){
                            if(noteNames[i].equals("None")){
                                noteNames[i] = currKey.getName();   // Find the first empty slot in the note names
                                currKey.setSelectionIndex(i);
                                break;
                            }
                        }
                    }
                }
                postInvalidate();
            }
            return true;
        }
        @Override
        public boolean onDoubleTap(MotionEvent motionEvent){
            invalidate();
            return true;
        }
        // Support functions

        private Key findKey(float x, float y) {// Find the key that was touched, black keys first as they sit on top
            for(int i = 0;i < instrumentKeys.length;i++){
                Key key = instrumentKeys[i];
                if(!key.isWhiteNote()){
                    if(x >= key.getXPosition() && x <= key.getXPosition() + key.getWidth() &&
                            y >= key.getYPosition() && y <= key.getYPosition() + key.getLength()){
                        return key;
                    }
                }
            }
            for(int i = 0;i < instrumentKeys.length;i++){
                Key key = instrumentKeys[i];
                if(key.isWhiteNote()) {
                    if (x >= key.getXPosition() && x <= key.getXPosition() + key.getWidth() &&
                            y >= key.getYPosition() && y <= key.getYPosition() + key.getLength()) {
                        return key;
                    }
                }
            }
            return null;
        }
    }
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Scale factors from the detector multiply, so successive pinch steps compound before
            // the clamp below.
            mScaleFactor *= detector.getScaleFactor();
            scalePointX = detector.getFocusX();
            scalePointY = detector.getFocusY();

            float currControlWidth = controlWidth;  // Save old width

            // Don't let the object get too small or too large.
            mScaleFactor = Math.max(1.0f, Math.min(mScaleFactor, 16.0f));
            // The control width is the screen width (dr) times the scale factor. At factor 2 on a
            // 1080-pixel-wide screen, the width is 2160.
            controlWidth = (int) (dr.width() * mScaleFactor);
            // Shifts the content left by half the width change. Going from 1080 to 2160 subtracts
            // 540 from mPosX, which keeps the previously centred area near the middle.
            mPosX -= (controlWidth - currControlWidth) / 2;  // Position adjust on zooms so they appear in the middle of the display
            buildControl();

            // Sets the measured size immediately so the new width is in effect before the parent's
            // requested layout pass runs.
            setMeasuredDimension((int) controlWidth, (int) contentHeight);

            invalidate();
            ChordVisualizer.this.getParent().requestLayout();
            return true;
        }
    }
    // Class data
    public static String[] baseNoteNames = new String[] {
            "C", "C#/Db", "D", "D#/Eb", "E", "F", "F#/Gb", "G", "G#/Ab", "A", "A#/Bb", "B"
                                                            };
    /**
     * Parallel to baseNoteNames by index and used to speak the chord in the content description;
     * for example, index 1 maps "C#/Db" to "C Sharp or D flat".
     */
    public static String[] accessibilityNoteNames = new String[] {
            "C", "C Sharp or D flat", "D", "D Sharp or E flat", "E",
            "F", "F Sharp or G flat", "G", "G Sharp or A Flat", "A",
            "A Sharp or B Flat", "B"
                                                                    };
    /**
     * Index i is note i%12 of octave i/12+1, so index 0 is "C1" and index 83 is "B7".
     */
    private Key[]                               instrumentKeys = new Key[84]; // 7 octaves virtually
    /**
     * Maps a key name such as "G#/Ab4" to its Key object, for name-based lookups by setNoteNames
     * and setNoteName.
     */
    private HashMap<String, Key>                instrumentKeyMap = new HashMap<String, Key>();
    private Paint backboardPaint;
    private Paint whiteKeyPaint;
    private Paint whiteKeyPaint2;
    private Paint blackKeyPaint;
    private Paint pressedKeyPaint;
    private Paint pressedKeyPaint2;
    private Paint selectedPaint;
    private Paint inPlayFocusObjectPaint;
    private Paint textPaint;
    private Paint textPaintBlack;
    private Paint textPaintWhite;

    private ScaleGestureDetector                mScaleDetector;
    private GestureDetectorCompat               mDetector;
    private OverScroller                        mScroller = null;
    /**
     * -1 means a fling has just started. Otherwise it holds the scroller X from the previous
     * computeScroll step, so each step adds only the new movement.
     */
    private float                               scrollX = 0f;
    /**
     * Zoom multiplier over the screen width. Note labels are drawn only when it exceeds 1.5.
     */
    private float                               mScaleFactor = 1.f;
    private float                               initialScaleFactor= 1.f;
    /**
     * Full width of the keyboard content in pixels, before padding is removed; buildControl
     * derives every key size from it.
     */
    private float                               controlWidth;
    private float                               controlHeight;
    private float                               adjustedControlWidth;
    private float                               contentHeight;
    private float                               keyBorderStrokeWidth = 5;
    /**
     * Replaced in the constructor by a rectangle the size of the display, and used as the base
     * width for zooming.
     */
    private Rect                                dr = new Rect();

    private boolean                             mShowText;
    private int                                 textPos;
    /**
     * Counter of filled slots, kept alongside noteNames; the tap handler uses it to enforce the
     * six-note limit.
     */
    private int                                 selectedNoteCount = 0;
    private boolean                             inPlay=false;
    private int                                 inPlayTextColour = Color.YELLOW;
    private int                                 defaultTextColour = Color.WHITE;
    /**
     * Only an editable view handles touch gestures and is scaled to 40% of the screen height in
     * onMeasure.
     */
    private boolean                             isEditable=false;
    private float                               padLeft;
    private float                               padRight;
    private float                               padTop;
    private float                               padBottom;
    private float                               deviceHeightinPixels;
    private float                               deviceWidthinPixels;
    /**
     * Notified in registration order every time the selection changes. Duplicate registrations are
     * allowed and receive duplicate calls.
     */
    ArrayList<ChordVisualizerNoteSelectionEventInterface> noteSelectionEventListeners =
                                                    new ArrayList<ChordVisualizerNoteSelectionEventInterface>();

    private float                               keyWidth;
    private float                               keyHeight;
    private float                               blackNoteWidth;
    private float                               blackNoteHeight;
    private float                               startNoteXPlacement;
    private float                               allNoteYPlacement;
    private float                               backboardHeight;
    private float                               scalePointX;
    private float                               scalePointY;
    /**
     * Taken from the context resources; onMeasure uses its height in pixels to size editable
     * views.
     */
    private DisplayMetrics displayMetrics;
    // Note names are the base note name followed by the octave number, e.g. "C#/Db3"

    private String[] noteNames = {"None", "None", "None", "None", "None", "None"};

    /*******************************************************************************************************************
     * Constructor
     ******************************************************************************************************************/
    public ChordVisualizer(Context context, AttributeSet attrs) {
        super(context, attrs);
        int noteIndex=0;
        // Styleable indices used below: 0 editable, 1 text position, 2 to 7 the six chord notes, 8
        // show text.
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.ChordVisualizer, 0, 0);

        try {
            displayMetrics = context.getResources().getDisplayMetrics();
            // The full display size becomes the unscaled control width for zooming.
            dr = new Rect(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
            deviceHeightinPixels = displayMetrics.heightPixels;
            deviceWidthinPixels = displayMetrics.widthPixels;

            mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
            mDetector = new GestureDetectorCompat(context, new MyGestureListener(instrumentKeys));
            mScroller = new OverScroller(getContext(), null);

            mShowText = a.getBoolean(8, false);
            textPos = a.getInteger(1, 0);

            // Load chord note names from the layout attributes
            String cn = "";
            try {
                // Each absent attribute leaves its slot as "None", so a layout can preset any
                // subset of the six notes.
                cn = a.getString(2);
                if(cn != null)
                    noteNames[0] = cn;

                cn = a.getString(3);
                if(cn != null)
                    noteNames[1] = cn;

                cn = a.getString(4);
                if(cn != null)
                    noteNames[2] = cn;

                cn = a.getString(5);
                if(cn != null)
                    noteNames[3] = cn;

                cn = a.getString(6);
                if(cn != null)
                    noteNames[4] = cn;

                cn = a.getString(7);
                if(cn != null)
                    noteNames[5] = cn;

                isEditable = a.getBoolean(0, false);
            } catch (Exception e) {
                // Note issue with the index
                Log.d("debug", "note index out of range when setting note: " + cn);
            }
        } finally {
            // Recycled in finally so the TypedArray is returned even if reading an attribute
            // throws.
            a.recycle();
        }

        // Set up a paints for the content
        padLeft = getPaddingLeft();
        padRight = getPaddingRight();
        padTop = getPaddingTop();
        padBottom = getPaddingBottom();
        whiteKeyPaint = new Paint();
        whiteKeyPaint.setStyle(Paint.Style.FILL);
        whiteKeyPaint.setStrokeWidth(5f);
        whiteKeyPaint.setColor(Color.rgb(255, 255, 240));    // Doesn't have the shock factor of white!

        whiteKeyPaint2 = new Paint();
        whiteKeyPaint2.setStyle(Paint.Style.STROKE);
        whiteKeyPaint2.setStrokeWidth(5f);
        whiteKeyPaint2.setColor(Color.BLACK);

        blackKeyPaint = new Paint();
        blackKeyPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        blackKeyPaint.setStrokeWidth(5f);
        blackKeyPaint.setColor(Color.BLACK);

        backboardPaint = new Paint();
        backboardPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        backboardPaint.setStrokeWidth(5f);
        backboardPaint.setColor(Color.BLACK);

        inPlayFocusObjectPaint = new Paint();
        inPlayFocusObjectPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        inPlayFocusObjectPaint.setColor(inPlayTextColour);

        pressedKeyPaint = new Paint();
        pressedKeyPaint.setStyle(Paint.Style.FILL);
        pressedKeyPaint.setStrokeWidth(keyBorderStrokeWidth);
        pressedKeyPaint.setColor(Color.parseColor("#59C639"));   // Greenish Cello - nice!

        pressedKeyPaint2 = new Paint();
        pressedKeyPaint2.setStyle(Paint.Style.STROKE);
        pressedKeyPaint2.setStrokeWidth(keyBorderStrokeWidth);
        pressedKeyPaint2.setColor(Color.BLACK);

        selectedPaint = new Paint();

        textPaint = new Paint();
        textPaint.setColor(defaultTextColour);
        textPaint.setTextAlign(Paint.Align.CENTER);

        textPaintBlack = new Paint();
        textPaintBlack.setColor(Color.BLACK);
        textPaintBlack.setTextAlign(Paint.Align.CENTER);

        textPaintWhite = new Paint();
        textPaintWhite.setColor(Color.WHITE);
        textPaintWhite.setTextAlign(Paint.Align.CENTER);

        // Initialize instrument keys
        noteIndex = 0;  // Tracks base note names - wraps
        for(int i = 0;i < instrumentKeys.length;i++){
            // Example: i=13 gives octave 1 and noteIndex 1, producing the name "C#/Db2".
            int octave = i / 12;
            noteIndex = i % 12;
            String keyName = baseNoteNames[noteIndex] + (octave+1);

            Key key = new Key(keyName);
            key.setIsPressed(false);

            // Positions 1, 3, 6, 8 and 10 within each octave are the sharps and flats, which
            // become black keys.
            if(noteIndex == 1 || noteIndex == 3 || noteIndex == 6 || noteIndex == 8 || noteIndex == 10){
                key.setIsWhiteNote(false);
            }
            else{
                key.setIsWhiteNote(true);
            }
            instrumentKeys[i] = key;
            // Every name is unique because it includes the octave, so no map entry is overwritten.
            instrumentKeyMap.put(keyName, key);
        }

        try {   // Initialize chord
            setNoteNames(noteNames.clone());   // setNoteNames clears the array it replaces
        } catch (Exception e) {
            // ignore... note names are what they are.
        }
    }
    /*******************************************************************************************************************
     * Public Methods
     ******************************************************************************************************************/
    public void registerNoteSelectionEventListener(ChordVisualizerNoteSelectionEventInterface target){
        // No duplicate check is made; a target added twice is called twice.
        noteSelectionEventListeners.add(target);
    }
    public void notifyNoteSelectionEventListeners(){
        for(int i=0;i<noteSelectionEventListeners.size();i++){
            // Passes the number of pressed keys, counted fresh over all 84 keys, rather than
            // selectedNoteCount.
            noteSelectionEventListeners.get(i).onChordVisualizerSelectionEvent(getSelectedNoteCount());
        }
    }
    public void     clearNoteNames(){
        for (int i = 0; i < noteNames.length; i++) {
            // "None" is the marker for an empty slot throughout, and tapping a key fills the
            // lowest such slot.
            noteNames[i] = "None";
        }
        selectedNoteCount = 0;
        for(int i=0;i<instrumentKeys.length;i++){
            instrumentKeys[i].setIsPressed(false);
        }
        // Listeners are not notified here; callers that need it, such as onLongPress, notify them
        // after clearing.
        invalidate();
    }
    /**
     * Replaces the chord with the given array itself. A shorter array is accepted and becomes the
     * new slot array, and more than six entries throws before any state changes. Names that match
     * no key stay in their slot but press nothing. A pressed key stores its slot index so a later
     * deselect frees the right slot.
     */
    public void     setNoteNames(String[] notes) throws Exception {
        if (notes.length> 6)
            throw new Exception("Too many note name entries");
        // Clears the old array and unpresses every key before the new array is adopted, so keys
        // pressed by the previous chord are released.
        clearNoteNames();
        noteNames = notes;
        // Reset instrument note states
        for (int i = 0; i < noteNames.length; i++) {    // Assign the initial values
            String sharpNote = noteNames[i];
            if (!sharpNote.equals("None")) {
                Key key = findKey(sharpNote);
                if (key != null){
                    // Pressed keys stop being counted after six, although the count cannot exceed
                    // six with at most six entries.
                    if(selectedNoteCount<6){
                        selectedNoteCount++;
                    key.setIsPressed(true);
                    key.setSelectionIndex(i);   // Index of the input chord note not index of the instrument
                    }
                }
            }
        }
        notifyNoteSelectionEventListeners();
        invalidate();
        requestLayout();
    }
    /**
     * Sets a single slot. An index above 5 throws this exception, and a negative index fails on
     * the array access.
     */
    public void     setNoteName(int index, String note) throws Exception {
        if(index>5)
            throw new Exception("Invalid note name index");
        // The key that held this slot is released first.
        Key oldKey = findKey(noteNames[index]);
        // The old key is released only if it still claims this slot, so a key that moved to
        // another slot is not unpressed by mistake.
        if(oldKey != null && oldKey.isPressed && oldKey.getSelectionIndex() == index){
            oldKey.setIsPressed(false);
            selectedNoteCount--;
        }
        noteNames[index] = note;
        // Setting "None" only empties the slot, and returns before listeners are notified or a
        // redraw is requested.
        if(note.equals("None"))
            return;
        Key key = findKey(note);
        if(key==null) // Unknown note
            return;
        key.setIsPressed(true);
        key.setSelectionIndex(index);
        if(selectedNoteCount<6){
            selectedNoteCount++;
        }
        notifyNoteSelectionEventListeners();
        invalidate();
        requestLayout();
    }
    public void     setShowText(boolean showText) {
        mShowText = showText;
        invalidate();
        requestLayout();
    }
    public void     setScaleFactor(float scaleFactor) {
        // Clamped to the range 1 to 8, then applied to the screen width the same way a pinch zoom
        // does.
        mScaleFactor = Math.max(1.0f, Math.min(scaleFactor, 8.0f));
        controlWidth = (int) (dr.width() * mScaleFactor);
        buildControl();
        setMeasuredDimension((int) controlWidth, (int) contentHeight);
    }
    /**
     * Derives every key's size and position from controlWidth and the padding. Key positions are
     * independent of mPosX, and the canvas translation in onDraw applies scrolling. Callers must
     * set controlWidth first.
     */
    public void     buildControl() {    // Build the visualizer control to scale (invoke using scaled controlWidth)
        adjustedControlWidth = controlWidth - padLeft - padRight;
        // Example: controlWidth 1080 with no padding gives keyWidth ≈ 22.04, keyHeight ≈ 110.2,
        // and black keys ≈ 13.2 wide and ≈ 77.1 tall.
        keyWidth = adjustedControlWidth/49f;    // 49 white keys across the 7 octaves
        keyHeight = keyWidth*5;    // Make keys 5 times as tall as wide
        // The measured height follows the key height, so zooming wider also makes the view taller.
        contentHeight = keyHeight + getPaddingTop() + getPaddingBottom(); // Make content + the pads exactly as tall as the keyboard
        blackNoteWidth = 0.6f * keyWidth;
        blackNoteHeight = 0.7f * keyHeight;
        allNoteYPlacement = padTop;
        // 49 key widths fill adjustedControlWidth exactly, so this evaluates to padLeft.
        startNoteXPlacement =  padLeft + (adjustedControlWidth - (49*keyWidth))/2;   // Center the notes on the visualizer
        backboardHeight = 0.3f * keyHeight;   // Height of the backboard drawn over the top of the keyboard
        textPaint.setTextSize(backboardHeight);
        float tx = padLeft + (adjustedControlWidth - (49*keyWidth))/2;   // Center the notes on the visualizer
        // Relies on array order, in which a black key always follows the white key to its left: tx
        // is then that white key's right edge.
        for(int i=0;i<instrumentKeys.length;i++){
            Key key = instrumentKeys[i];
            key.setYPosition(allNoteYPlacement);
            // Blend and center the black keys
            if(key.isWhiteNote()){
                key.setWidth(keyWidth);
                key.setLength(keyHeight);
                key.setXPosition(tx);
                tx += keyWidth;
            }
            else {
                key.setWidth(blackNoteWidth);
                key.setLength(blackNoteHeight);
                // Centres the black key on the boundary between its two white neighbours. For
                // example, with tx=44.08 and width 13.2, x is 37.48.
                key.setXPosition(tx - (blackNoteWidth / 2));
            }
        }
    }
    // Over-rides
    @Override
    protected void  onDraw(Canvas mCanvas) {
        super.onDraw(mCanvas);
        // Shifts all drawing by the scroll offset, so keys are drawn at their content coordinates.
        mCanvas.translate(mPosX, 0);

        // Corner radii scale with key width: 30% of the width horizontally and half of that
        // vertically.
        float radiusX = keyWidth*0.3f;
        float radiusY = radiusX*0.5f;
        Rect r = new Rect();
        // Draw the white keys
        for (int i = 0; i < instrumentKeys.length; i++) {
            Key key = instrumentKeys[i];
            if (key.isWhiteNote) {
                float xPos = key.getXPosition();
                float yPos = key.getYPosition();

                if(key.isPressed() == true){ // Place a visible highlight over the key
                    selectedPaint = pressedKeyPaint;
                    // A pressed white key gets a green fill, then a black outline drawn over the
                    // same rounded rectangle. The bottom is trimmed by the stroke width so the
                    // outline stays inside the key's length.
                    mCanvas.drawRoundRect(xPos, yPos, xPos + key.getWidth(), yPos + key.getLength()-keyBorderStrokeWidth, radiusX, radiusY, selectedPaint);
                    selectedPaint = pressedKeyPaint2;
                    mCanvas.drawRoundRect(xPos, yPos, xPos + key.getWidth(), yPos + key.getLength()-keyBorderStrokeWidth, radiusX, radiusY, selectedPaint);
                }
                else {
                    selectedPaint = whiteKeyPaint;
                    mCanvas.drawRoundRect(xPos, yPos, xPos + key.getWidth(), yPos + key.getLength()-keyBorderStrokeWidth, radiusX, radiusY, selectedPaint);
                    selectedPaint = whiteKeyPaint2;
                    mCanvas.drawRoundRect(xPos, yPos, xPos + key.getWidth(), yPos + key.getLength()-keyBorderStrokeWidth, radiusX, radiusY, selectedPaint);
                }
            }
            String noteName = key.getName();

            // White-key labels appear only when zoomed past 1.5, when the text size of half a key
            // width becomes readable. The label is drawn near 90% of the key's length.
            if(key.isWhiteNote && mScaleFactor > 1.5){
                float newsize = (key.getWidth() * 0.5f);
                textPaintBlack.setTextSize(newsize);
                textPaintBlack.getTextBounds(noteName,0,noteName.length(),r);
                mCanvas.drawText(noteName, key.xPosition + key.getWidth() / 2,
                        (float) (key.getYPosition() + key.getLength() * 0.9 - r.exactCenterY()), textPaintBlack);
            }
        }
        // Draw black keys
        for (int i = 0; i < instrumentKeys.length; i++) {
            Key key = instrumentKeys[i];
            if (!key.isWhiteNote) {
                float xPos = key.getXPosition();
                float yPos = key.getYPosition();
                if (key.isPressed() == true) {
                    selectedPaint = pressedKeyPaint;
                    mCanvas.drawRect(xPos, yPos, xPos + key.getWidth(), key.getLength() + yPos - keyBorderStrokeWidth, selectedPaint);
                    selectedPaint = pressedKeyPaint2;
                    mCanvas.drawRect(xPos, yPos, xPos + key.getWidth(), key.getLength() + yPos - keyBorderStrokeWidth, selectedPaint);
                } else {
                    selectedPaint = blackKeyPaint;
                    mCanvas.drawRect(xPos, yPos, xPos + key.getWidth(), key.getLength() + yPos - keyBorderStrokeWidth, selectedPaint);
                }
                if(mScaleFactor > 1.5){
                    float newsize = (key.getWidth() * 0.5f);
                    textPaintWhite.setTextSize(newsize);
                    String noteName = key.getName();
                    // Splits the two-name label onto two lines. For "C#/Db3", the upper line is
                    // "C#3" and the lower line is "Db3". This relies on every black-key name
                    // having the form XX/YY plus a single-digit octave.
                    String aboveNoteNameOrig = noteName.substring(0,2)+ noteName.substring(noteName.length()-1);
                    textPaintWhite.getTextBounds(aboveNoteNameOrig,0,aboveNoteNameOrig.length(),r);
                    mCanvas.drawText(aboveNoteNameOrig, key.xPosition + key.getWidth() / 2,
                            (float) (key.getYPosition() + key.getLength() * 0.8 - r.exactCenterY()), textPaintWhite);

                    String belowNoteName =(noteName.substring(3,5) + noteName.substring(noteName.length() - 1));
                    textPaintWhite.getTextBounds(belowNoteName,0,belowNoteName.length(),r);
                    mCanvas.drawText(belowNoteName, key.xPosition + key.getWidth() / 2,
                            (float) (key.getYPosition() + key.getLength() * 0.9 - r.exactCenterY()), textPaintWhite);
                    }
            }
        }
        // Draw the backboard over the top of the keys
        mCanvas.drawRect(startNoteXPlacement, allNoteYPlacement, startNoteXPlacement + adjustedControlWidth, allNoteYPlacement + backboardHeight, backboardPaint);
        // Draw the in-play indicator in the backboard
        if(inPlay == true) {
            // A circle in the left end of the backboard, with a diameter equal to the backboard
            // height, marks the in-play state.
            mCanvas.drawCircle(startNoteXPlacement + backboardHeight/2, allNoteYPlacement + backboardHeight/2, backboardHeight/2, inPlayFocusObjectPaint);
        }

        // Update accessibility messages
        StringBuilder accessibilityNotes = new StringBuilder();
        for (int i = 0; i < noteNames.length; i++) {
             if(!noteNames[i].equalsIgnoreCase("None")){
                 // Drops the single-digit octave, so "C#/Db3" becomes "C#/Db" and is matched
                 // against the base names to pick the spoken form. Slot numbers in the description
                 // count from 1.
                 String shortNoteName = noteNames[i].substring(0,noteNames[i].length()-1);
                 for(int j=0;j<baseNoteNames.length;j++){
                     if(baseNoteNames[j].equals(shortNoteName)){
                         accessibilityNotes.append(" Note " + (i+1) + " is " + accessibilityNoteNames[j]);
                     }
                 }
             }
             else{
                 accessibilityNotes.append(" Note " + (i+1) + " is Unset ");
             }
        }
        // Rebuilt on every draw, so the description always reflects the current slots.
        setContentDescription(getResources().getString(R.string.visualizerdesc) + accessibilityNotes);

        // Plot the chord note names in the backboard
        StringBuilder builder = new StringBuilder();
        // Filled slots are joined with spaces; empty slots are skipped, but their positions are
        // kept in the slot array.
        for (int i = 0; i < noteNames.length; i++) {
            if(!noteNames[i].equalsIgnoreCase("None")) {
                builder.append(noteNames[i]);
                if (i < noteNames.length - 1) {
                    builder.append(" ");
                }
            }
        }
        String notes = builder.toString();
        // Center the text in the backboard
        textPaint.getTextBounds(notes,0,builder.length(),r);
        // Centred horizontally on the keyboard. Subtracting the bounds' exact vertical centre
        // places the text's middle on the backboard's middle line.
        mCanvas.drawText(notes, startNoteXPlacement+(adjustedControlWidth/2),
                allNoteYPlacement + backboardHeight/2 - r.exactCenterY(), textPaint);
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With a default size of 0, an unspecified measure spec gives a width of zero. EXACTLY and
        // AT_MOST use the spec's size.
        controlWidth = getDefaultSize(0, widthMeasureSpec);
        controlHeight = getDefaultSize(0, heightMeasureSpec);

        // Default init control properties
        buildControl();
        if(isEditable==true){
            // Editable visualizers are scaled to take up 40% of the screen height
            float percentScreenHeight = 0.4f; // 40%
            // Example: a 2000-pixel-high display with keyHeight 110 and no padding gives a scale
            // of 800/110 ≈ 7.27, so the keys become about 40% of the screen height.
            float scale = (displayMetrics.heightPixels * percentScreenHeight) / (keyHeight+padTop);
            mScaleFactor = scale;
            controlWidth *= scale;
            buildControl();
        }
        View.MeasureSpec.makeMeasureSpec((int) contentHeight, View.MeasureSpec.EXACTLY);

        // Only the computed content height is used; controlHeight plays no part in the measured
        // size.
        setMeasuredDimension((int) controlWidth, (int) contentHeight);
    }

    public void setInPlayStatus(boolean state){
        inPlay = state;
        if(inPlay){
            // The backboard chord text switches colour, matching the in-play circle, which is only
            // drawn while inPlay is true.
            textPaint.setColor(inPlayTextColour);
        }
        else{
            textPaint.setColor(defaultTextColour);
        }
        invalidate();
    }

    // Advances a fling started in onFling and keeps the keyboard within its bounds
    @Override
    public void     computeScroll() {
        super.computeScroll();
        // Runs while a fling from onFling is in progress. Each step converts the scroller's X
        // travel into a change of mPosX.
        if (mScroller.computeScrollOffset()) {
            float cx = mScroller.getCurrX();
            float sx = mScroller.getStartX();
            if(scrollX == -1){
                // First step after a fling starts: movement is measured from the scroller's start
                // X. Example: start 300, current 280 moves mPosX by -20.
                mPosX += cx-sx;
                scrollX = cx;
            }
            else{
                mPosX += cx-scrollX;
                scrollX = cx;
            }
            // A leftward fling that has gone past the last screenful stops and snaps to the
            // leftmost allowed offset.
            if(cx<sx&&mPosX<(-adjustedControlWidth+deviceWidthinPixels)){
                mScroller.forceFinished(true);  // Stop the fling - boundary condition met - left
                mPosX = -controlWidth+deviceWidthinPixels;
            }
            if(cx<sx&&mPosX<(-controlWidth+deviceWidthinPixels)){
                mPosX=0;
            }
            // A rightward fling that moves the content past the left edge stops there, with mPosX
            // at zero.
            if(cx>=sx&&mPosX>0){
                mScroller.forceFinished(true);  // Stop the fling - boundary condition met - right
                mPosX = 0;
            }

            buildControl();
            invalidate();
            return;
        }
    }
    // Accessors
    public String[] getNoteNames() {
        // Returns the view's own array, so changes a caller makes to it alter the displayed chord
        // without notifying anyone.
        return noteNames;
    }
    public float    getScaleFactor() {
        return mScaleFactor;
    }
    public boolean  isShowText() {
        return mShowText;
    }
    private Key     findKey(String name){
        // Exact-name lookup: "C#/Db3" matches, "C#3" does not, and "None" returns null.
        return instrumentKeyMap.get(name);
    }
    private int     getSelectedNoteCount(){
       int selectedNotes=0;
        // Counts every pressed key, whichever route pressed it: a tap, setNoteName or
        // setNoteNames.
        for(int i=0;i<instrumentKeys.length;i++){
            if(instrumentKeys[i].isPressed)
                selectedNotes++;
        }
        return selectedNotes;
    }

    private boolean isPressed(String note) {
        for (int i = 0; i< noteNames.length; i++) {
            String pressedNote = noteNames[i];
            if(pressedNote.contains(note)) {
                return true;
            }
        }
        return false;
    }



    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Non-editable views ignore gestures and fall through to default View touch handling.
        if(isEditable==true) {
            // Scaling detector uses pass-through, gesture detector uses consume
            boolean retVal = mScaleDetector.onTouchEvent(event);
            // The scale detector has already seen the event, because its call is stored before
            // this expression. The gesture detector is called next, and the default handler runs
            // only if both of them return false.
            return mDetector.onTouchEvent(event)||retVal||super.onTouchEvent(event);
        }
        else
            return super.onTouchEvent(event);
    }
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }
}
