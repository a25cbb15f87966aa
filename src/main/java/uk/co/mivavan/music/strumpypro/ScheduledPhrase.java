/*
 * Holds a named StrumPart with its start, duration and end in milliseconds and its start and
 * duration in clock ticks. As with ScheduledElement, the end is never set directly: setting either
 * the start or the duration recomputes it as start plus duration. So start 2000 with duration 500
 * ends at 2500 whatever the setter order. Tick fields are stored as given, with no derived end.
 */
package uk.co.mivavan.music.strumpypro;

/**
 * A model phrase with added scheduling times.
 */
public class ScheduledPhrase {
    long startTimeInMillisecs;
    long durationInMillisecs;
    /**
     * Only the two millisecond setters keep this equal to start plus duration.
     */
    long endTimeInMillisecs;
    long startClockTicks;
    long durationInClockTicks;
    String name;
    StrumPart modelPhrase;

    public long getDurationInClockTicks() {
        return durationInClockTicks;
    }

    public long getDurationInMillisecs() {
        return durationInMillisecs;
    }

    public long getEndTimeInMillisecs() {
        return endTimeInMillisecs;
    }

    public StrumPart getModelPhrase() {
        return modelPhrase;
    }

    public String getName() {
        return name;
    }

    public long getStartClockTicks() {
        return startClockTicks;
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

    public void setModelPhrase(StrumPart modelPhrase) {
        this.modelPhrase = modelPhrase;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setStartClockTicks(long startClockTicks) {
        this.startClockTicks = startClockTicks;
    }

    public void setStartTimeInMillisecs(long startTimeInMillisecs) {
        this.startTimeInMillisecs = startTimeInMillisecs;
        this.endTimeInMillisecs = this.startTimeInMillisecs + this.durationInMillisecs;
    }
}
