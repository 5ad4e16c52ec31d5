/*
 * Keeps a count per word across text events and writes one result per counted word, ignoring timer
 * ticks. "unload N" saves the table as JSON into migration N and empties it. "load N" merges
 * migration N's table back in, summing counts. The same JSON is written with each snapshot and
 * read back on restore, so counts and ids survive a restart.
 */
package io.renvaza.example;

import io.renvaza.event.Event;
import io.renvaza.event.EventResultSet;
import io.renvaza.event.MEvent;
import io.renvaza.event.SnapshotAccessor;
import io.renvaza.event.TimerCommand;
import io.renvaza.eventprocessor.EventProcessor;
import io.renvaza.eventprocessor.EventProcessorApp;
import io.renvaza.util.Bundle;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Counts words: a text event gives "word=count #id", a word seen for the first time taking an id.
 * "unload N" moves the counts out to migration N, and "load N" adds them back in.
 */
public class CounterProcessor extends EventProcessor {
    /**
     * Id generator type for word ids; each new word takes the next id of this type.
     */
    private static final int WORD_ID_TYPE = 1;
    private static final String COUNTS = "counts";
    /**
     * The TypeToken keeps the generic type, so Gson decodes each value as a long array;
     * {"apple":[1,2]} means id 1 and count 2.
     */
    private static final Type COUNTS_JSON = new TypeToken<Map<String, long[]>>() {}.getType();

    /** By word: its id and its count. */
    private final Map<String, long[]> mWords = new HashMap<>();

    public CounterProcessor(EventProcessorApp app) {
        super(app);
    }

    @Override
    protected void onEvent(EventResultSet results, Event event) {
        if (event instanceof TimerCommand) {
            return;
        }
        String text = ((MEvent) event).getPayload();
        // The pattern must match the whole text. "unload " is 7 characters, so substring(7) is the
        // number; a number beyond int range makes parseInt throw.
        if (text.matches("unload \\d+")) {
            unload(results, event.getEventId(), Integer.parseInt(text.substring(7)));
        } else if (text.matches("load \\d+")) {
            load(results, event.getEventId(), Integer.parseInt(text.substring(5)));
        } else {
            // Slot 0 holds the id and slot 1 the count. For example, apple, pear, apple gives
            // apple=1 #1, then pear=1 #2, then apple=2 #1.
            long[] word = mWords.computeIfAbsent(text, k -> new long[] {getIdGenerator(WORD_ID_TYPE).nextId(), 0});
            word[1]++;
            add(results, event.getEventId(), text + "=" + word[1] + " #" + word[0]);
        }
    }

    private void unload(EventResultSet results, long eventId, int migrationId) {
        getApplication().unloadData(migrationId, accessor -> {
            accessor.save(COUNTS, toJson());
            // The size is read before clear, so the result names how many words were moved out.
            add(results, eventId, "unloaded " + mWords.size() + " words to migration " + migrationId);
            mWords.clear();
        });
    }

    private void load(EventResultSet results, long eventId, int migrationId) {
        getApplication().loadData(migrationId, (accessor, migration, timers) -> {
            Map<String, long[]> words = fromJson(accessor.load(migrationId, COUNTS, 0).getData());
            // For a word on both sides, this processor's id is kept and the counts are added:
            // apple 1 here plus 2 from the migration gives count 3 with the local id. A word found
            // only in the migration keeps its own id.
            words.forEach((text, word) -> mWords.merge(text, word, (mine, theirs) -> new long[] {mine[0], mine[1] + theirs[1]}));
            add(results, eventId, "loaded " + words.size() + " words and " + timers.size() + " timer ticks from migration " + migrationId);
        });
    }

    @Override
    protected void onReset() {
        mWords.clear();
    }

    @Override
    protected void onSaveInstanceState(SnapshotAccessor snap, long lastEventId, long nextResultId) throws Throwable {
        super.onSaveInstanceState(snap, lastEventId, nextResultId);
        snap.save(COUNTS, toJson());
    }

    @Override
    protected void onRestoreInstanceState(SnapshotAccessor snap, long lastEventId, Bundle savedState) throws Throwable {
        super.onRestoreInstanceState(snap, lastEventId, savedState);
        // The table is read back only when the snapshot recorded counts, from the entry at
        // lastEventId; putAll replaces words of the same name.
        if (savedState.getItemCount(COUNTS) > 0) {
            mWords.putAll(fromJson(snap.load(lastEventId, COUNTS, 0).getData()));
        }
    }

    private static void add(EventResultSet results, long eventId, String text) {
        results.add(eventId, text.getBytes(StandardCharsets.UTF_8));
    }

    private byte[] toJson() {
        return new Gson().toJson(mWords).getBytes(StandardCharsets.UTF_8);
    }

    private static Map<String, long[]> fromJson(byte[] data) {
        return new Gson().fromJson(new String(data, StandardCharsets.UTF_8), COUNTS_JSON);
    }
}
