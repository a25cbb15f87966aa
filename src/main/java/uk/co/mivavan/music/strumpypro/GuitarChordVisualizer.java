/*
 * Custom Android view that draws a horizontal 24-fret guitar neck with a wedge-shaped headstock
 * and six labelled strings. For each string it marks the note held in noteNames: a red dot on the
 * fret, an O for an open string, or an X for a muted one. Each entry is a note-with-octave string
 * such as "G2", and its position in that string's table of 25 notes is the fret number. onMeasure
 * works out the content width, headstock width and fretboard length, and fixes the height at a
 * tenth of the content width plus padding; onDraw relies on those fields being set first. The same
 * drawing pass also sets the content description and prints the chosen notes above the neck.
 */
package uk.co.mivavan.music.strumpypro;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;

public class GuitarChordVisualizer extends View {
    /**
     * Entries are matched against a note name with its last (octave) character removed; the index
     * found also selects the spoken form in accessibilityNoteNames, so both arrays must stay in
     * the same order.
     */
    public static String[] baseNoteNames = {"C", "C#/Db", "D", "D#/Eb", "E", "F", "F#/Gb", "G",
            "G#/Ab", "A", "A#/Bb", "B"};
    public static String[] accessibilityNoteNames = {"C", "C Sharp or D flat", "D", "D Sharp or E flat", "E", "F",
            "F Sharp or G flat", "G", "G Sharp or A Flat", "A", "A Sharp or B Flat", "B"};
    /**
     * Each string table holds 25 notes one semitone apart, the open string at index 0 up to fret
     * 24 at index 24, so indexOf on a note gives its fret; string1 is the high E (E4) and string6
     * the low E (E2).
     */
    public static String[] string1Notes = {"E4", "F4", "F#/Gb4", "G4", "G#/Ab4", "A4", "A#/Bb4", "B4", "C5", "C#/Db5", "D5", "D#/Eb5", "E5", "F5", "F#/Gb5", "G5", "G#/Ab5", "A5", "A#/Bb5", "B5", "C6", "C#/Db6", "D6", "D#/Eb6", "E6"};
    public static String[] string2Notes = {"B3", "C4", "C#/Db4", "D4", "D#/Eb4","E4","F4", "F#/Gb4", "G4", "G#/Ab4", "A4", "A#/Bb4", "B4", "C5", "C#/Db5", "D5", "D#/Eb5", "E5", "F5", "F#/Gb5", "G5", "G#/Ab5", "A5", "A#/Bb5", "B5"};
    public static String[] string3Notes = {"G3", "G#/Ab3", "A3", "A#/Bb3", "B3", "C4", "C#/Db4", "D4", "D#/Eb4","E4", "F4", "F#/Gb4", "G4", "G#/Ab4", "A4", "A#/Bb4", "B4", "C5", "C#/Db5", "D5",  "D#/Eb5", "E5", "F5", "F#/Gb5", "G5"};
    public static String[] string4Notes = {"D3", "D#/Eb3","E3", "F3", "F#/Gb3", "G3", "G#/Ab3", "A3", "A#/Bb3", "B3", "C4", "C#/Db4", "D4", "D#/Eb4","E4","F4", "F#/Gb4", "G4", "G#/Ab4", "A4", "A#/Bb4", "B4", "C5", "C#/Db5", "D5"};
    public static String[] string5Notes = {"A2", "A#/Bb2","B2", "C3","C#/Db3","D3", "D#/Eb3","E3","F3", "F#/Gb3", "G3", "G#/Ab3", "A3", "A#/Bb3", "B3", "C4", "C#/Db4", "D4", "D#/Eb4","E4","F4", "F#/Gb4", "G4", "G#/Ab4", "A4"};
    public static String[] string6Notes = {"E2", "F2","F#/Gb2", "G2","G#/Ab2","A2","A#/Bb2","B2","C3","C#/Db3","D3", "D#/Eb3", "E3", "F3", "F#/Gb3", "G3", "G#/Ab3", "A3", "A#/Bb3", "B3", "C4", "C#/Db4", "D4", "D#/Eb4","E4"};

    public static float FRET_SPACING_DIVISOR=17.817f;
    /**
     * The fretboard takes 95% of the content width and the headstock the remaining 5%.
     */
    public static float FRETBOARD_LENGTH_PROPORTION=0.95f;
    /**
     * The drawn band is this fraction of the content width as tall, e.g. 960 px wide gives a 96 px
     * band.
     */
    public static float FRETBOARD_LENGTH_TO_WIDTH=0.1f;
    public static float FRETBOARD_STRING_END_PADDING_RATIO=0.1f;   // For separating end strings from the edge
    /**
     * With a 96 px band, 67.2 px is drawn as fretboard, leaving 14.4 px above and below.
     */
    public static float FRETBOARD_HEIGHT_INTERNAL_PADDING_RATIO=0.7f;   // ratio to make the frets slightly less heigh than they could be
    /**
     * Dot radius is 0.4 of the string gap, so the dot's diameter is 80% of the gap and dots on
     * neighbouring strings don't touch.
     */
    public static float NOTE_MARKER_SIZE_STRING_SEPARATION_FACTOR=0.4f; // for marking notes

    /**
     * One entry per string, index 0 the low E up to index 5 the high E; any text not in that
     * string's table, including "None", is drawn as muted. After setNoteNames the array may be
     * shorter than six.
     */
    private String[] noteNames = new String[6];
    /**
     * Lists wrap the tables so that indexOf yields the fret number directly, or -1 for an unknown
     * note.
     */
    private ArrayList<String> string1NotesArray=new ArrayList<String>(Arrays.asList(string1Notes));
    private ArrayList<String> string2NotesArray=new ArrayList<String>(Arrays.asList(string2Notes));
    private ArrayList<String> string3NotesArray=new ArrayList<String>(Arrays.asList(string3Notes));
    private ArrayList<String> string4NotesArray=new ArrayList<String>(Arrays.asList(string4Notes));
    private ArrayList<String> string5NotesArray=new ArrayList<String>(Arrays.asList(string5Notes));
    private ArrayList<String> string6NotesArray=new ArrayList<String>(Arrays.asList(string6Notes));
    private float scaleLength;
    private float fretboardLength;
    private float headstockWidth;
    private ArrayList<Float> fretDistances;
    private boolean mShowText;
    private int textPos;
    private float padLeft;
    private float padRight;
    private float padTop;
    private float padBottom;
    private float contentWidth;
    private float contentHeight;
    private float adjustedControlWidth;
    private float controlWidth;
    private float controlHeight;

    private Paint textPaint;
    private Paint fretBoardBorderPaint;
    private Paint fretMarkerPaint;
    private Paint stringPaint;
    private Paint stringLabelPaint;
    private Paint headStockPaint;
    private Paint notePositionPaint;
    private Paint nutMarkerMutePaint;
    private Paint nutMarkerOpenPaint;
    private Paint noteTextPaint;


    /**
     * Reads the note and text attributes, defaulting each missing note to "None", captures the
     * padding once and builds every Paint used by onDraw.
     */
    public GuitarChordVisualizer(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Load attributes (indexes within R.styleable.ChordVisualizer)
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.ChordVisualizer, 0, 0);

        try {
            // Indexes follow the order of R.styleable.ChordVisualizer: 8 is the show-text flag, 1
            // the text position, and 2 to 7 the notes for noteNames[0] to noteNames[5].
            mShowText = a.getBoolean(8, false);
            textPos = a.getInteger(1, 0);
            String note1Name=a.getString(2);
            // A missing attribute becomes "None", which onDraw shows as an X and describes as
            // Unset.
            if(note1Name!=null){
                noteNames[0]=note1Name;
            }
            else{
                noteNames[0]="None";
            }

            String note2Name=a.getString(3);
            if(note2Name!=null){
                noteNames[1]=note2Name;
            }
            else{
                noteNames[1]="None";
            }

            String note3Name=a.getString(4);
            if(note3Name!=null){
                noteNames[2]=note3Name;
            }
            else{
                noteNames[2]="None";
            }

            String note4Name=a.getString(5);
            if(note4Name!=null){
                noteNames[3]=note4Name;
            }
            else{
                noteNames[3]="None";
            }

            String note5Name=a.getString(6);
            if(note5Name!=null){
                noteNames[4]=note5Name;
            }
            else{
                noteNames[4]="None";
            }

            String note6Name=a.getString(7);
            if(note6Name!=null){
                noteNames[5]=note6Name;
            }
            else{
                noteNames[5]="None";
            }

        } finally {
            // The TypedArray has to be recycled; the finally block does this even if reading an
            // attribute throws.
            a.recycle();
        }

        // Padding is read only here, so onDraw and most of onMeasure use these values;
        // contentHeight in onMeasure reads the current padding again.
        padLeft = getPaddingLeft();
        padRight = getPaddingRight();
        padTop = getPaddingTop();
        padBottom = getPaddingBottom();

        textPaint=new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);

        fretBoardBorderPaint=new Paint();
        fretBoardBorderPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        fretBoardBorderPaint.setStrokeWidth(10);
        fretBoardBorderPaint.setColor(Color.BLACK);

        fretMarkerPaint=new Paint();
        fretMarkerPaint.setStyle(Paint.Style.STROKE);
        fretMarkerPaint.setStrokeWidth(15);
        fretMarkerPaint.setColor(Color.rgb(181,166,42));  // more gold less yellow than yellow

        stringPaint=new Paint();
        stringPaint.setStyle(Paint.Style.STROKE);
        stringPaint.setStrokeWidth(5);
        stringPaint.setColor(Color.WHITE);

        stringLabelPaint=new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);

        headStockPaint=new Paint();
        headStockPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        headStockPaint.setStrokeWidth(5);
        headStockPaint.setColor(Color.BLACK);

        notePositionPaint=new Paint();
        notePositionPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        notePositionPaint.setStrokeWidth(5);
        notePositionPaint.setColor(Color.RED);

        nutMarkerMutePaint=new Paint();
        nutMarkerMutePaint.setColor(Color.WHITE);
        nutMarkerMutePaint.setTextAlign(Paint.Align.CENTER);

        nutMarkerOpenPaint=new Paint();
        nutMarkerOpenPaint.setColor(Color.WHITE);
        nutMarkerOpenPaint.setTextAlign(Paint.Align.CENTER);

        noteTextPaint=new Paint();
        noteTextPaint.setColor(Color.BLACK);
        noteTextPaint.setTextAlign(Paint.Align.CENTER);
        noteTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
    }

    /**
     * More than six entries throws; fewer are accepted and the strings past the end are drawn as
     * X. The array is kept by reference, so later edits by the caller appear on the next draw.
     * invalidate schedules a redraw and requestLayout re-runs onMeasure.
     */
    public void setNoteNames(String[] input) throws Exception {
        if(input.length>6){
            throw new Exception("Too many note name entries");
        }
        noteNames=input;
        invalidate();
        requestLayout();
    }

    /**
     * An index above 5 throws the checked Exception; otherwise the note for that one string is
     * replaced in place.
     */
    public void setNoteName(int index,String name) throws Exception {
        if(index>5){
            throw new Exception("Invalid note name index");
        }
        noteNames[index]=name;
        invalidate();
        requestLayout();
    }

    public void setShowText(boolean showText){
        mShowText=showText;
        invalidate();
        requestLayout();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The fretboard starts after the padding plus the headstock strip.
        float left= padLeft;
        left+=headstockWidth;                                // Left hand margin

        // Example: content width 960 gives a 96 px band, 67.2 px of fretboard and 14.4 px vertical
        // padding.
        float fretboardHeight=contentWidth*FRETBOARD_LENGTH_TO_WIDTH;
        float actualFretboardHeight=FRETBOARD_HEIGHT_INTERNAL_PADDING_RATIO*fretboardHeight;
        float verticalPadding=(fretboardHeight-actualFretboardHeight)/2;

        float top=padTop+verticalPadding;
        float right=left+fretboardLength;                    // Length of actual fretboard
        float bottom=top+actualFretboardHeight;

        // Draw the main fretboard rectangle
        canvas.drawRect(left , top , right ,bottom, fretBoardBorderPaint);

        // Fret markers are equidistant over 24 frets
        float fretDistance=fretboardLength/24;

        // 25 lines mark the 24 fret spaces, the first at the nut and the last at the right end; a
        // 912 px fretboard gives 38 px per fret.
        float fretPos=left;
        for(int i=0;i<25;i++){
            canvas.drawLine(fretPos,top,fretPos,bottom,fretMarkerPaint);
            fretPos+=fretDistance;
        }

        // Strings
        float stringEndPadding=actualFretboardHeight*FRETBOARD_STRING_END_PADDING_RATIO;
        // Half the end padding goes above the top string and half below the bottom one, and the
        // rest is split into five gaps for six strings; 67.2 px gives 6.72 px of padding and gaps
        // of 12.096 px.
        float stringLength=(actualFretboardHeight-stringEndPadding);
        float stringSpace=stringLength/5;

        float stringStart=top+stringEndPadding/2;
        float stringNamePos= stringStart;

        // Headstock
        // Shape joining the padded top left corner to the fretboard ends
        Path headstockPath=new Path();
        // Outline runs from the fretboard's top-left corner to the padded top-left corner, down
        // the full band height and back to the fretboard's bottom-left corner, giving the tapered
        // headstock.
        headstockPath.moveTo(left,top);
        headstockPath.lineTo(padLeft,padTop);
        headstockPath.lineTo(padLeft,padTop+fretboardHeight);
        headstockPath.lineTo(left,bottom);
        headstockPath.moveTo(left,top);
        canvas.drawPath(headstockPath, headStockPaint);

        // Labels go top to bottom starting with the high E, so the top line is string 1 and the
        // bottom line is the low E that noteNames[0] refers to.
        String[] stringNames={"E","B","G","D","A","E"};

        // Labels are centred horizontally in the headstock strip.
        float centreX=padLeft+((left-padLeft)/2);
        Rect bounds=new Rect();
        // Letters are sized at 1.1 times the string gap.
        textPaint.setTextSize(1.1f*stringSpace);
        for(int i=0;i<6;i++){
            // Strings and names
            canvas.drawLine(left,stringNamePos,left+fretboardLength,stringNamePos,stringPaint);
            textPaint.getTextBounds(stringNames[i],0,1,bounds);
            // exactCenterY is negative for glyphs above the baseline, so subtracting it centres
            // the letter vertically on the string line.
            canvas.drawText(stringNames[i],centreX,stringNamePos-bounds.exactCenterY(),textPaint);
            stringNamePos+=stringSpace;
        }

        // ToDO : Rules for forming chords out of instrument
        nutMarkerMutePaint.setTextSize(1.1f*stringSpace);
        nutMarkerOpenPaint.setTextSize(1.1f*stringSpace);

        for(int i=0;i<noteNames.length;i++){
            // Translate indexes into x/y coordinates on the fretboard
            String noteName=noteNames[i];
            int fretIndex=-1; // No note

            // The loop index maps to a table in reverse: 0 uses string6 (low E) and 5 uses string1
            // (high E).
            switch(i){
                case 0:
                    fretIndex=string6NotesArray.indexOf(noteName);
                    break;

                case 1:
                    fretIndex=string5NotesArray.indexOf(noteName);
                    break;

                case 2:
                    fretIndex=string4NotesArray.indexOf(noteName);
                    break;

                case 3:
                    fretIndex=string3NotesArray.indexOf(noteName);
                    break;

                case 4:
                    fretIndex=string2NotesArray.indexOf(noteName);
                    break;

                case 5:
                    fretIndex=string1NotesArray.indexOf(noteName);
                    break;
            }

            // Example: "G2" on the low E is index 3, so cx = left + 2×38 + 19 = left + 95, the
            // middle of the third fret space.
            if(fretIndex>0){    // > 0 is fretted, 0 is open and less than 0 is muted
                float cx=left;
                cx+=(fretIndex-1)* fretDistance;
                cx+=(fretDistance/2);
                // (5 - i) flips the order so that i = 0 lands on the bottom line.
                float cy=stringStart+((5-i)*stringSpace);
                float radius=NOTE_MARKER_SIZE_STRING_SEPARATION_FACTOR*stringSpace;  // Note height relative to string separation
                canvas.drawCircle(cx,cy,radius,notePositionPaint);
            }
            else{
                if(fretIndex==0) {  // 0 is open , -1 is muted
                    // Position in the padded area
                    // Draw either "X" or "O" as necessary
                    nutMarkerOpenPaint.getTextBounds("O", 0, 1, bounds);
                    // With centred text, shifting left by half the glyph width puts the O just to
                    // the left of the nut, its right edge on the nut line.
                    float x = left - bounds.width() / 2;
                    // stringStart + stringLength - i×stringSpace is the same line as stringStart +
                    // (5 - i)×stringSpace used for the dots.
                    float y = stringStart + stringLength - (i * stringSpace);
                    canvas.drawText("O", x, y - bounds.exactCenterY(), nutMarkerOpenPaint);
                }
                else{
                    // Unknown notes, where indexOf gave -1, get an X at the same nut position an O
                    // would use.
                    float x=left-bounds.width()/2;
                    textPaint.getTextBounds("X",0,1,bounds);
                    float y=stringStart+stringLength-(i*stringSpace);
                    canvas.drawText("X",x,y-bounds.exactCenterY(),nutMarkerMutePaint);
                }
            }
        }

        // When setNoteNames supplied fewer than six entries, every remaining string is marked as
        // muted.
        if(noteNames.length<6){
            // Set unset ones to "X"
            for(int i=noteNames.length;i<6;i++){
                float x=left-bounds.width()/2;
                textPaint.getTextBounds("X",0,1,bounds);
                float y=stringStart+stringLength-(i*stringSpace);
                canvas.drawText("X",x,y-bounds.exactCenterY(),nutMarkerMutePaint);
            }
        }

        // Accessibility description of the notes
        StringBuilder sb=new StringBuilder();
        // Example: "F#/Gb4" loses its last character to become "F#/Gb", matches base index 6 and
        // adds " Note 1 is F Sharp or G flat"; a name whose stripped form matches no base name
        // adds nothing.
        for(int i=0;i<noteNames.length;i++){
            if(!noteNames[i].equalsIgnoreCase("None")){
                String noteName=noteNames[i];
                String noteNameNoOctave=noteName.substring(0,noteName.length()-1);
                for(int baseNameIndex=0;baseNameIndex<GuitarChordVisualizer.baseNoteNames.length;baseNameIndex++){
                    if(baseNoteNames[baseNameIndex].equals(noteNameNoOctave)){
                        sb.append(" Note "+(i+1)+" is "+accessibilityNoteNames[baseNameIndex]);
                    }
                }
            }
            else{
                sb.append(" Note "+(i+1)+" is Unset ");
            }
        }
        // The visualizerdesc string resource comes first, followed by the per-note text, so the
        // description is rebuilt on every draw.
        setContentDescription(getResources().getString(R.string.visualizerdesc)+sb);

        StringBuilder noteText=new StringBuilder();

        // Non-"None" names are joined with spaces into the caption drawn above the fretboard.
        for(int i=0;i<noteNames.length;i++){
            if(!noteNames[i].equalsIgnoreCase("None")){
                noteText.append(noteNames[i]);
                if(i<(noteNames.length-1)){
                    noteText.append(" ");
                }
            }
        }

        float textCenterX=padLeft+contentWidth/2;
        Rect textBounds=new Rect();
        String text=noteText.toString();
        // Caption height equals the vertical padding, e.g. 14.4 px.
        noteTextPaint.setTextSize(verticalPadding);
        noteTextPaint.getTextBounds(text,0,noteText.length(),textBounds);
        // Centres the caption vertically in the padding band above the fretboard, then lifts it by
        // half the top padding.
        float textCenterY=top-(verticalPadding/2)-textBounds.exactCenterY()-padTop/2;
        canvas.drawText(text,textCenterX,textCenterY,noteTextPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A minimum size of 0 is passed, so the parent's spec alone decides the width.
        controlWidth = getDefaultSize(0, widthMeasureSpec);
        controlHeight = getDefaultSize(0, heightMeasureSpec);

        float adjustedWidth=controlWidth-padLeft-padRight;
        contentWidth=adjustedWidth;
        // Example: a 1000 px control with 20 px padding each side gives a 960 px content width, a
        // 912 px fretboard and a 48 px headstock.
        scaleLength=FRETBOARD_LENGTH_PROPORTION*adjustedWidth;
        headstockWidth=adjustedWidth-scaleLength;
        fretboardLength= adjustedWidth-headstockWidth;
        fretDistances=new ArrayList<>();

        // Height is the band height plus the current top and bottom padding, e.g. 96 px + padding.
        contentHeight=(FRETBOARD_LENGTH_TO_WIDTH*contentWidth)+getPaddingTop()+getPaddingBottom();

        getDefaultSize(0, heightMeasureSpec);

        // The width spec is passed through unchanged, but the height is forced EXACTLY to
        // contentHeight, overriding what the parent offered.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) contentHeight, MeasureSpec.EXACTLY));
    }

    /**
     * Returns the flag set from attribute index 8 or by setShowText.
     */
    public boolean isShowText(){
        return mShowText;
    }
}
