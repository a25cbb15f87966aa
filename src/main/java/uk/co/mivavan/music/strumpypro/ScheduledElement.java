/*
 * Pairs one StrumElement with its schedule: start, duration and end in milliseconds, start and
 * duration in clock ticks, and a start time string. The millisecond end is derived, because each
 * millisecond setter recomputes it as start plus duration. The setters can therefore be called in
 * either order: start 1000 then duration 250 gives end 1250, and so does the reverse order.
 */
package uk.co.mivavan.music.strumpypro;

/**
 * A model element with added scheduling times.
 */
public class ScheduledElement {
    long startTimeInMillisecs;
    long durationInMillisecs;
    /**
     * Has no setter. Writing the start or duration fields directly from this package does not
     * update it.
     */
    long endTimeInMillisecs;
    long startClockTicks;
    long durationInClockTicks;
    StrumElement modelElement;
    String startTime;

    public long getDurationInClockTicks() {
        return durationInClockTicks;
    }

    public long getDurationInMillisecs() {
        return durationInMillisecs;
    }

    public long getEndTimeInMillisecs() {
        return endTimeInMillisecs;
    }

    public StrumElement getModeElement() {
        return modelElement;
    }

    public long getStartClockTicks() {
        return startClockTicks;
    }

    public String getStartTime() {
        return startTime;
    }

    public long getStartTimeInMillisecs() {
        return startTimeInMillisecs;
    }

    public void setDurationInClockTicks(long durationInClockTicks) {
        this.durationInClockTicks = durationInClockTicks;
    }

    public void setDurationInMillisecs(long durationInMillisecs) {
        this.durationInMillisecs = durationInMillisecs;
        this.endTimeInMillisecs = this.startTimeInMillisecs + this.durationInMillisecs;
    }

    public void setModelElement(StrumElement modelElement) {
        this.modelElement = modelElement;
    }

    public void setStartClockTicks(long startClockTicks) {
        this.startClockTicks = startClockTicks;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setStartTimeInMillisecs(long startTimeInMillisecs) {
        this.startTimeInMillisecs = startTimeInMillisecs;
        this.endTimeInMillisecs = this.startTimeInMillisecs + this.durationInMillisecs;
    }
}
