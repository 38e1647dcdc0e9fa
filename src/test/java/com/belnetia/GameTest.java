/*
 * Runs the game through GameActivity under Robolectric and checks its rules from outside. start
 * builds and resumes the activity and finds its TDView. get and call reach the view's private
 * fields and methods by reflection, and texts reads what the display shadow saw drawn on the last
 * posted frame. Tests that run frames by hand with catchItem or call("update") pause first, so the
 * loop thread runs no frames at the same time. stopLoop pauses any loop a test leaves running.
 */
package com.belnetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.belnetia.stubs.ShadowDisplaySurface;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** The game's jobs, run through GameActivity as Robolectric hosts it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameTest {

    /**
     * Both fields are set by start; a test that starts twice replaces them, so references taken
     * before go stale.
     */
    private ActivityController<GameActivity> game;
    private TDView view;

    @Test
    public void startShowsTheFirstGameScreenWithMusic() throws Exception {
        start();
        // Two seconds of game time: an item in the monkey's lane can't reach it in under three.
        await(() -> this.<Long>get("timeTaken") >= 2000);
        assertTrue(this.<MediaPlayer>get("mediaGamePlay").isPlaying());
        game.pause();
        // Paused first so the loop can't redraw the frame while it is saved.
        ShadowDisplaySurface display = Shadow.extract(view);
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            display.getScreen().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertTrue((game.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(view.getWidth(), (int) get("screenX"));
        assertEquals(view.getHeight(), (int) get("screenY"));
        // The time is shown in whole seconds, truncated: 2999 ms reads as 2 s.
        long time = this.<Long>get("timeTaken") / 1000;
        // Texts come in draw order: time line, lives, level, then one count per target.
        assertEquals(Arrays.asList("Best Time : 0s / Time : " + time + " s ", "Lives : 3", "Level : 1",
                " x 3", " x 3", " x 3"), texts());
    }

    @Test
    public void touchAndDragMoveTheMonkeyAndLiftingStopsIt() throws Exception {
        start();
        Monkey monkey = get("monkey");
        // The test takes the display as 320 wide. The target passes maxX and is clamped, so the
        // monkey stops at 320 minus its width.
        touch(MotionEvent.ACTION_DOWN, 319);
        await(() -> monkey.getX() == 320 - monkey.getBitmap().getWidth());
        // A finger at 0 gives a negative target, which is clamped to 0.
        touch(MotionEvent.ACTION_MOVE, 0);
        await(() -> monkey.getX() == 0);
        touch(MotionEvent.ACTION_MOVE, 319);
        // The sleeps give the loop frames to run, so a monkey still moving after the lift would
        // change x within the 200 ms.
        Thread.sleep(50);
        touch(MotionEvent.ACTION_UP, 319);
        Thread.sleep(50);
        int x = monkey.getX();
        Thread.sleep(200);
        assertEquals(x, monkey.getX());
    }

    @Test
    public void catchingATargetLowersItsCountUntilClear() throws Exception {
        start();
        // Paused so only this test's own update calls run frames.
        game.pause();
        Item target = this.<Item[]>get("targetTypes")[0];
        int[] counters = get("targetCounters");
        MediaPlayer collect = get("mediaCollect");
        for (int left = 2; left >= 0; left--) {
            catchItem(target);
            assertEquals(left, counters[0]);
            assertTrue(collect.isPlaying());
        }
        // Pausing the sound lets the next check prove that a catch at count 0 starts no sound. It
        // also loses no life and leaves the count at 0.
        collect.pause();
        catchItem(target);
        assertEquals(0, counters[0]);
        assertFalse(collect.isPlaying());
        assertEquals(3, this.<Monkey>get("monkey").getLife());
        call("draw");
        // Index 3 onward are the per-target counts; a cleared target shows " clear" instead of " x
        // n".
        assertEquals(Arrays.asList(" clear", " x 3", " x 3"), texts().subList(3, 6));
    }

    @Test
    public void wrongItemsCostLivesUntilGameOver() throws Exception {
        start();
        game.pause();
        List<Item> targets = Arrays.asList(this.<Item[]>get("targetTypes"));
        // Picks the first falling item that is not a target; if there is none, Optional.get throws
        // NoSuchElementException.
        Item wrong = this.<List<Item>>get("dwItems").stream().filter(item -> !targets.contains(item)).findFirst().get();
        // Reaching 0 lives does not end the game; only the next wrong catch does.
        for (int life = 2; life >= 0; life--) {
            catchItem(wrong);
            assertEquals(life, this.<Monkey>get("monkey").getLife());
            assertTrue(this.<MediaPlayer>get("mediaLost").isPlaying());
        }
        assertFalse(get("gameEnded"));
        catchItem(wrong);
        assertTrue(get("gameEnded"));
        assertTrue(this.<MediaPlayer>get("mediaGameLose").isPlaying());
        call("draw");
        assertEquals("Game Over", texts().get(0));
    }

    @Test
    public void clearingTheLevelSavesTheBestTimeAndTheNextLevel() throws Exception {
        start();
        game.pause();
        clearLevel();
        assertTrue(this.<MediaPlayer>get("mediaGameWin").isPlaying());
        // With nothing saved, the first clear stores its time as the best and stores 1 as
        // gameLevel, which the next launch shows as Level : 2.
        assertEquals((long) get("timeTaken"), prefs().getLong("fastestTime", -1));
        assertEquals(1, prefs().getInt("gameLevel", -1));
        call("draw");
        assertEquals("Wow, New Best Time!", texts().get(0));
    }

    @Test
    public void aSlowerClearKeepsTheBestTimeAndTheLastLevel() throws Exception {
        // A best time of 1 ms can't be beaten, so this clear must leave both saved values as they
        // are.
        prefs().edit().putLong("fastestTime", 1).putInt("gameLevel", 4).commit();
        start();
        game.pause();
        clearLevel();
        assertEquals("Game Clear", get("title"));
        assertEquals(1, prefs().getLong("fastestTime", -1));
        assertEquals(4, prefs().getInt("gameLevel", -1));
    }

    @Test
    public void aTapOnTheEndScreenReplaysTheSavedLevelOnTheOneLoop() throws Exception {
        prefs().edit().putInt("gameLevel", 4).commit();
        start();
        // Kept to check that the replay reuses the running loop thread instead of starting
        // another.
        Thread loop = view.gameThread;
        endGame();
        // The last level's replay once hung, so the tap runs where a hang can be seen
        Thread tap = new Thread(() -> touch(MotionEvent.ACTION_DOWN, 10));
        tap.start();
        // Waits at most 5 s; a tap thread still alive after that means the replay is stuck.
        tap.join(5000);
        assertFalse("the replay hangs", tap.isAlive());
        assertFalse(get("gameEnded"));
        assertSame(loop, view.gameThread);
        game.pause();
        // With level 4 saved, the replay has 5 items falling 20 pixels a frame.
        assertFallsAt(5, 20);
    }

    @Test
    public void pausingStopsTheLoopAndSoundsAndResumingRestartsThem() throws Exception {
        start();
        MediaPlayer music = get("mediaGamePlay");
        game.pause();
        // Checked right after pause, so pause has to wait for the loop thread to end.
        assertFalse(view.gameThread.isAlive());
        assertFalse(music.isPlaying());
        game.resume();
        assertTrue(view.gameThread.isAlive());
        assertTrue(music.isPlaying());

        endGame();
        MediaPlayer win = get("mediaGameWin");
        assertTrue(win.isPlaying());
        game.pause();
        assertFalse(win.isPlaying());
        // After the game has ended, resume restarts the loop but not the play music.
        game.resume();
        assertTrue(view.gameThread.isAlive());
        assertFalse(music.isPlaying());
    }

    @Test
    public void aNewLaunchStartsAtTheSavedLevelWithTheSavedBestTime() throws Exception {
        start();
        game.pause();
        Field started = TDView.class.getDeclaredField("timeStarted");
        started.setAccessible(true);
        // Moves the start 5 s back, so the clear records at least 5000 ms, which the next launch
        // shows as "Best Time : 5s".
        started.setLong(view, System.currentTimeMillis() - 5000);
        clearLevel();
        // Destroyed so the next start builds a new activity and view that read the saved
        // preferences.
        game.destroy();

        start();
        // The new view's texts stay empty until its loop posts a frame.
        await(() -> !texts().isEmpty());
        game.pause();
        assertTrue(texts().get(0).startsWith("Best Time : 5s / Time : "));
        assertEquals("Level : 2", texts().get(2));
        assertFallsAt(3, 10);
    }

    @After
    public void stopLoop() {
        // Skipped when the test already paused the game, so pause is not called twice.
        if (view != null && view.playing) {
            game.pause();
        }
    }

    private void start() {
        // setup takes the activity through create, start and resume and makes it visible, so the
        // view is laid out and its loop runs.
        game = Robolectric.buildActivity(GameActivity.class).setup();
        // The game view is the only child of the content frame, placed there by setContentView.
        view = (TDView) ((ViewGroup) game.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("userSettings", Context.MODE_PRIVATE);
    }

    private void touch(int action, int x) {
        // A single-pointer event at (x, 400), sent straight to the view on the calling thread.
        view.onTouchEvent(MotionEvent.obtain(0, 0, action, x, 400, 0));
    }

    /** Puts the item on the monkey and runs one frame of the paused game, as its loop would. */
    private void catchItem(Item item) throws Exception {
        Monkey monkey = get("monkey");
        Item[] stack = get("stack");
        // The item being replaced is taken out of play, so it isn't left marked as on screen.
        stack[0].setOut();
        stack[0] = item;
        item.setOnScreen(true);
        // Placed on the monkey's own corner, so the two hit boxes overlap whatever their sizes.
        item.setX(monkey.getX());
        item.setY(monkey.getY());
        call("update");
    }

    private void clearLevel() throws Exception {
        for (Item target : this.<Item[]>get("targetTypes")) {
            for (int i = 0; i < 3; i++) {
                catchItem(target);
            }
        }
    }

    /** Lets the running loop clear the level, then lets the stopped music be prepared again. */
    private void endGame() throws Exception {
        // Zeroing every count lets the running loop find a cleared level on its next frame.
        Arrays.fill(this.<int[]>get("targetCounters"), 0);
        await(() -> !this.<Boolean>get("mediaGamePlaying"));
        // Robolectric's main looper is paused in tests, so work posted to it runs only on idle().
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertFallsAt(int items, int speed) throws Exception {
        Item[] stack = get("stack");
        assertEquals(items, stack.length);
        int y = stack[0].getY();
        // One frame run by hand must move the first item by exactly speed, so the caller must have
        // paused the loop.
        call("update");
        assertEquals(y + speed, stack[0].getY());
    }

    private List<String> texts() {
        return Shadow.<ShadowDisplaySurface>extract(view).getTexts();
    }

    private void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        // Polls every 10 ms and fails on the first false check after 5 s.
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    @SuppressWarnings("unchecked")
    private <T> T get(String name) throws Exception {
        // getDeclaredField sees only fields declared on TDView itself; a misspelled name throws
        // NoSuchFieldException.
        Field field = TDView.class.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(view);
    }

    private void call(String name) throws Exception {
        Method method = TDView.class.getDeclaredMethod(name);
        method.setAccessible(true);
        // The method runs on the test's thread, not on the game loop.
        method.invoke(view);
    }
}
