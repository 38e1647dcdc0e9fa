/*
 * Runs a falling-item catching game on a SurfaceView. A background thread loops update, draw and
 * control while playing is true, and touch events on the UI thread steer the Monkey or, on the end
 * screen, start a new game. startGame picks three distinct target items that each need three
 * catches and fills stack with falling items taken from the ten-item pool in dwItems. Each frame,
 * update checks collisions, swaps in a new item for any that is no longer on screen through
 * manageQueue, and ends the game when lives run out or all targets are cleared. The best time and
 * the level reached persist in SharedPreferences, and pause and resume must bracket each game
 * thread so that timing and music stop and continue together.
 */
package com.belnetia;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.Random;

/**
 * Implements Runnable so that this view is itself the body of each game thread that resume
 * creates.
 */
public class TDView extends SurfaceView implements Runnable{

    private Context context;

    private int screenX;
    private int screenY;
    private int txtSize;
    /**
     * Elapsed milliseconds of the current game; it freezes once gameEnded is set, because update
     * only recomputes it while the game runs.
     */
    private long timeTaken;
    private long timeStarted;
    /**
     * Best winning time in milliseconds, where 0 means no game has been won yet.
     */
    private long fasterTime;
    /**
     * Index 0 to 4 into LEVEL_ITEMS; the screen shows it plus one.
     */
    private int level;

    private boolean gameEnded;

    /**
     * Items currently falling, sized from LEVEL_ITEMS[level] in startGame; entries are references
     * into dwItems.
     */
    private Item[] stack;
    private Monkey monkey;
    /**
     * Pool of one reusable Item per ITEMS drawable, in the same order; both stack and targetTypes
     * point into it.
     */
    private ArrayList<Item> dwItems;// 10 items
    /**
     * Lane x coordinates, indexed by the lane numbers that manageQueue receives or picks.
     */
    private ArrayList<Integer> positions;
    /**
     * Three pool items with distinct indices whose types count as targets; they also supply the
     * HUD icons.
     */
    private Item[] targetTypes;
    /**
     * Catches still needed per target; each starts at 3 and is only decremented while above 0.
     */
    private int[] targetCounters;

    private final int[] ITEMS = {R.drawable.banana,R.drawable.cabbage,R.drawable.strawberry,R.drawable.carrot,
            R.drawable.grapes, R.drawable.watermelon,R.drawable.lemon, R.drawable.orange,R.drawable.zucchini, R.drawable.apple};

    /**
     * Falling item count per level: 2 on level 0, 3 on levels 1 and 2, 4 on level 3 and 5 on level
     * 4.
     */
    private final int[] LEVEL_ITEMS = {2, 3, 3, 4, 5};

    private int[] speeds = {10, 15, 20};

    /**
     * The last two lanes used, so a randomly placed item never lands in either of them.
     */
    private int prevPos;
    private int prevPrevPos;
    private String title;

    // Lets set up the surfaceview
    // Start by preparing a few objects
    // ready for the draw method
    private SurfaceHolder ourHolder;
    /**
     * Written by the UI thread in pause and resume and read by the game loop, hence volatile.
     */
    volatile boolean playing;

    // A canvas and a paint object
    private Canvas canvas;
    private Paint paint;

    // Game thread
    Thread gameThread =  null;

    // Sound
    private boolean mediaGamePlaying = false;
    /**
     * Set when the win or lose sound starts, so that the restarting tap knows which player to stop
     * and prepare again.
     */
    private boolean mediaGameWinPlaying = false;
    private boolean mediaGameLosePlaying = false;

    private MediaPlayer mediaGamePlay;
    private MediaPlayer mediaGameWin;
    private MediaPlayer mediaGameLose;
    private MediaPlayer mediaCollect;
    private MediaPlayer mediaLost;

    // For storing fastest time and level
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    public TDView(Context context, int x, int y){
        super(context);

        this.context = context;
        ourHolder = getHolder();
        paint = new Paint();
        prefs = context.getSharedPreferences("userSettings", Context.MODE_PRIVATE);
        editor = prefs.edit();
        // The default of 0 doubles as the no-record marker that the win check tests for.
        fasterTime = prefs.getLong("fastestTime", 0);

        level = prefs.getInt("gameLevel", 0);

        // Set the screen width and height
        screenX = x;
        screenY = y;

        // Text size scales with the width: a screen 1080 pixels wide gives 21.
        txtSize = (x/50);

        dwItems = new ArrayList<>();

        for(int i = 0; i < ITEMS.length; i++){
            dwItems.add(new Item(context, screenX, screenY,ITEMS[i], speeds[0]));
        }
        // The lane maths uses item 0's width for every item.
        int imgWidth = dwItems.get(0).getWidth();
        // Spacing of the five lanes. For example, with screenX 1000 and an image width of 100,
        // laneSpacing = 220 and the lanes are 10, 220, 440, 660 and 890.
        int laneSpacing = ((screenX - 20 - imgWidth)/4);

        positions = new ArrayList<>();
        // starting position of screen X
        positions.add(10);
        positions.add(laneSpacing);
        positions.add(laneSpacing*2);
        positions.add(laneSpacing*3);
        // The last lane is right-aligned with a 10-pixel margin, mirroring the first lane's left
        // margin.
        positions.add(screenX - imgWidth	 - 10);

        // Preload sounds
        try {
            mediaGamePlay = MediaPlayer.create(context, R.raw.playing);
            mediaGameWin = MediaPlayer.create(context, R.raw.gamewin);
            mediaGameLose = MediaPlayer.create(context, R.raw.gamelose);
            mediaCollect = MediaPlayer.create(context, R.raw.collect);
            mediaLost = MediaPlayer.create(context, R.raw.lost);
        } catch (Exception e) {
        }

        // Starting here also starts the background music before any game thread exists.
        startGame();
    }


    @Override
    public void run() {
        while (playing) {
            update();
            draw();
            control();
        }
    }

    // when user taps on screen
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // position of player when you touch screen
        int currentX = (int)motionEvent.getX();
        int currentY = (int)motionEvent.getY();
        // Masking drops the pointer index bits, so multi-touch actions compare against the plain
        // action codes.
        switch (motionEvent.getAction() & MotionEvent.ACTION_MASK){
            case MotionEvent.ACTION_DOWN:
                // The press is passed on even on the end screen, before the restart.
                monkey.startMove(currentX, currentY);
                // A tap on the end screen starts a new game, which the running loop plays.
                if (gameEnded) {
                    if (mediaGameLosePlaying) {
                        mediaGameLosePlaying = false;
                        mediaGameLose.stop();
                        // A stopped MediaPlayer must be prepared again before start can play it;
                        // prepareAsync does this without blocking the touch handler.
                        mediaGameLose.prepareAsync();

                    }
                    if (mediaGameWinPlaying) {
                        mediaGameWinPlaying = false;
                        mediaGameWin.stop();
                        mediaGameWin.prepareAsync();
                    }
                    startGame();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                monkey.inMoving(currentX,currentY);
                break;
            case MotionEvent.ACTION_UP:
                monkey.stopMove();
                break;
        }
        // Consuming the down event keeps the following move and up events coming to this view.
        return true;
    }

    public void pause() {
        playing = false;
        try {
            // Waiting for the loop to leave its current frame means that no update can start a
            // sound after the players below are paused.
            gameThread.join();
            // clean up on pause
            if (mediaGameWin.isPlaying()) {
                mediaGameWin.pause();
            }
            if (mediaGameLose.isPlaying()) {
                mediaGameLose.pause();
            }
            if (mediaGamePlay.isPlaying()) {
                mediaGamePlay.pause();
            }
        } catch (InterruptedException e) {
        }
    }

    public void resume() {
        playing = true;
        // An ended game keeps the music silent on resume.
        if (!gameEnded)
        mediaGamePlay.start();
        // The game time goes on from where the pause left it, so the paused time is not counted.
        timeStarted = System.currentTimeMillis() - timeTaken;
        gameThread = new Thread(this);
        gameThread.start();
    }


    // HIT SOUND METHOD
    private void hitSound(Boolean collect){
        if(collect){
            mediaCollect.start();
        }else{
            mediaLost.start();
        }
    }


    /**
     * Returns a pool item placed above the screen in lane x (or in a random lane when x is -1),
     * after taking itm out of play; the new item is never on screen already and never has itm's
     * type.
     */
    private Item manageQueue(Item itm, int x){
        Random generator = new Random();
        // With five lanes and two excluded, three lanes remain: after lanes 1 and 3 the pick is 0,
        // 2 or 4, which then shifts into prevPos.
        if(x == -1){
            boolean stop = false;
            while(!stop){
                x = generator.nextInt(positions.size());
                if(x != prevPos && x != prevPrevPos){
                    prevPrevPos = prevPos;
                    prevPos = x;
                    stop = true;
                }
            }
        }

        boolean stop = false;
        int j = 0;
        while(!stop){
            j = generator.nextInt(ITEMS.length);
            // Retries random pool indices until one is free and of a different type, so the same
            // fruit does not reappear straight after itself in that slot.
            if(!dwItems.get(j).getOnScreen() && itm.getType() != dwItems.get(j).getType() ) {
                stop = true;
            }
        }

        // The outgoing item is released only after the choice, so it cannot be picked for itself.
        itm.setOut();

        Item item = dwItems.get(j);
        int r = generator.nextInt(5);
        int imgWidth = dwItems.get(0).getWidth();
        // Spawns at least a full screen height above the top, staggered by 0 to 4 item widths; for
        // example, screenY 1920, width 100 and r 3 give y -2220.
        item.setY(-((screenY)+(imgWidth*r)));
        item.setOnScreen(true);
        item.setX(positions.get(x));

        return item;
    }

    // Collision Detect Method
    private Item hitDetect(Item itm){
        // On contact with the monkey, a target type whose counter is still above 0 plays the
        // collect sound and counts down.
        if(itm.getOnScreen()){
            if(Rect.intersects(monkey.getHitbox(), itm.getHitBox())){
                if(itm.getType() == targetTypes[0].getType()){
                    if(targetCounters[0] > 0){
                        hitSound(true);
                        targetCounters[0]--;
                    }
                }else if(itm.getType() == targetTypes[1].getType()){
                    if(targetCounters[1] > 0){
                        hitSound(true);
                        targetCounters[1]--;
                    }
                }else if(itm.getType() == targetTypes[2].getType()){
                    if(targetCounters[2] > 0){
                        hitSound(true);
                        targetCounters[2]--;
                    }
                }else{
                    hitSound(false);
                    monkey.takeLife();
                }
                // A touched item always leaves play, so update replaces it in the same frame.
                itm.setOut();
            }
        }
        return itm;
    }

    // Happens every frame
    private void update() {
        if (!gameEnded) {
            timeTaken = System.currentTimeMillis() - timeStarted;

            // Each slot follows the same order: detect a hit first, replace the item if it left
            // play, then move it.
            stack[0] = hitDetect(stack[0]);
            if (!stack[0].getOnScreen()) {
                stack[0] = manageQueue(stack[0], -1);
            }
            stack[0].update();

            stack[1] = hitDetect(stack[1]);
            if (!stack[1].getOnScreen()) {
                stack[1] = manageQueue(stack[1], -1);
            }
            stack[1].update();

            // Since startGame sizes stack from LEVEL_ITEMS[level], this holds exactly for levels 1
            // to 4, the ones with a third slot; the later checks do the same for slots four and
            // five.
            if ((stack.length == 3 && level == 1) ||(stack.length == 3 && level == 2) || (stack.length == 4 && level == 3) || (stack.length == 5 && level == 4)) {

                stack[2] = hitDetect(stack[2]);
                if (!stack[2].getOnScreen()) {
                    stack[2] = manageQueue(stack[2], -1);
                }
                stack[2].update();
            }

            if ((stack.length == 4 && level == 3) || (stack.length == 5 && level == 4)) {
                stack[3] = hitDetect(stack[3]);
                if (!stack[3].getOnScreen()) {
                    stack[3] = manageQueue(stack[3], -1);
                }
                stack[3].update();

            }

            if ((stack.length == 5 && level == 4)) {
                stack[4] = hitDetect(stack[4]);
                if (!stack[4].getOnScreen()) {
                    stack[4] = manageQueue(stack[4], -1);
                }
                stack[4].update();
            }

        }


        // Loss is checked before the win, so if both happen in one frame the game ends as lost.
        if(!gameEnded){
            // The game goes on at zero lives and ends only when the count drops below zero.
            if(monkey.getLife() < 0){
                if (!mediaGameLosePlaying) {
                    mediaGameLose.start();
                    mediaGameLosePlaying = true;
                }
                gameEnded = true;
                title = "Game Over";
            }
        }

        if(!gameEnded){
            if(targetCounters[0] == 0 && targetCounters[1] == 0 && targetCounters[2] == 0){
                if (!mediaGameWinPlaying) {
                    mediaGameWin.start();
                    mediaGameWinPlaying = true;
                }
                title = "Game Clear";
                // compare saved time with current (fastest) time
                if(timeTaken < fasterTime || fasterTime == 0) {
                    title = "Wow, New Best Time!";
                    editor.putLong("fastestTime", timeTaken);
                    fasterTime = timeTaken;
                }
                // The level only goes up to 4, the last LEVEL_ITEMS index; a win there keeps it at
                // 4.
                if(level < LEVEL_ITEMS.length - 1){
                    level++;
                }
                editor.putInt("gameLevel", level);
                // commit writes synchronously on the game thread, so the new best time and level
                // are stored before the end screen shows.
                editor.commit();
                gameEnded = true;
            }
        }
        // The monkey keeps updating on the end screen, even though no items are drawn there.
        monkey.update();

        // The flag stops and prepares the music only once per game, not on every ended frame.
        if (gameEnded) {
            if (mediaGamePlaying) {
                mediaGamePlay.stop();
                mediaGamePlay.prepareAsync();
                mediaGamePlaying = false;
            }
        }
    }

    private void draw() {
        // Make sure our drawing surface is valid or we crash
        if (ourHolder.getSurface().isValid())
        {
            // lockCanvas must be paired with the unlockCanvasAndPost below; the frame is cleared
            // to black first.
            canvas = ourHolder.lockCanvas();
            canvas.drawColor(Color.argb(255, 0, 0, 0));

            canvas.drawBitmap(monkey.getBitmap(), monkey.getX(), monkey.getY(), paint);

            paint.setColor(Color.argb(255, 255, 255, 255));
            if(!gameEnded){
                canvas.drawBitmap(stack[0].getBitmap(), stack[0].getX(), stack[0].getY(), paint);
                canvas.drawBitmap(stack[1].getBitmap(), stack[1].getX(), stack[1].getY(), paint);


                if((stack.length == 3 && level == 1) ||(stack.length == 3 && level == 2) || (stack.length == 4 && level == 3) || (stack.length == 5 && level == 4))
                    canvas.drawBitmap(stack[2].getBitmap(), stack[2].getX(), stack[2].getY(), paint);
                if((stack.length == 4 && level == 3) || (stack.length == 5 && level == 4))
                    canvas.drawBitmap(stack[3].getBitmap(), stack[3].getX(), stack[3].getY(), paint);
                if((stack.length == 5 && level == 4))
                    canvas.drawBitmap(stack[4].getBitmap(), stack[4].getX(), stack[4].getY(), paint);

                paint.setTextSize(txtSize);
                paint.setTextAlign(Paint.Align.LEFT);

                // The timer line starts one item width left of centre, while lives and level sit
                // five text sizes in from the right edge.
                canvas.drawText("Best Time : " + formatTime(fasterTime) + "s / Time : " + formatTime(timeTaken) + " s ", (screenX/2) - dwItems.get(0).getWidth(), txtSize, paint);
                canvas.drawText("Lives : " + monkey.getLife(), screenX - txtSize*5, txtSize, paint);
                canvas.drawText("Level : " + (level + 1), screenX - txtSize*5, screenY - txtSize*2, paint);

                // Each icon's top sits at row k times txtSize and its count's baseline one row
                // lower, so the text lines up with the icon's bottom.
                canvas.drawBitmap(targetTypes[0].scaleIcon(txtSize), 10 , 1*txtSize, paint);
                canvas.drawText(formatCounter(targetCounters[0]), 10 + txtSize, 2*txtSize, paint);

                canvas.drawBitmap(targetTypes[1].scaleIcon(txtSize), 10 , 2*txtSize, paint);
                canvas.drawText(formatCounter(targetCounters[1]), 10 + txtSize, 3*txtSize, paint);

                canvas.drawBitmap(targetTypes[2].scaleIcon(txtSize), 10 , 3*txtSize, paint);
                canvas.drawText( formatCounter(targetCounters[2]), 10 + txtSize, 4*txtSize, paint);
            }else{
                paint.setTextSize(txtSize * 3);
                paint.setTextAlign(Paint.Align.CENTER);
                // The end-screen title is one of the strings update set when the game ended.
                canvas.drawText(title, screenX/2, txtSize*3+100, paint);
                canvas.drawText("Tap to replay!", screenX/2, screenY - txtSize*5, paint);
                paint.setTextSize(txtSize);
                canvas.drawText("Time : " + formatTime(timeTaken) + " s", screenX/2, txtSize*5+100,  paint);
                canvas.drawText("Best Time : " + formatTime(fasterTime) + " s", screenX/2, txtSize*7+100,  paint);
            }

            ourHolder.unlockCanvasAndPost(canvas);
        }

    }

    /**
     * Builds a fresh game from level: new monkey, targets, item speed, stack size and starting
     * lanes, then resets the timer and starts the music.
     */
    private void startGame(){
        title="";
        monkey = new Monkey(context, screenX, screenY);
        Random generator = new Random();

        targetTypes = new Item[3];
        targetCounters = new int[3];
        int j1 = generator.nextInt(ITEMS.length);
        targetTypes[0] = dwItems.get(j1);
        targetCounters[0] = 3;
        int j2 = generator.nextInt(ITEMS.length);
        // Re-drawing until the indices differ keeps the three targets distinct.
        while(j2 == j1){
            j2 = generator.nextInt(ITEMS.length);
        }
        targetTypes[1] = dwItems.get(j2);
        targetCounters[1] = 3;
        int j3 = generator.nextInt(ITEMS.length);
        while(j3 == j1 || j3 == j2){
            j3 = generator.nextInt(ITEMS.length);
        }
        targetTypes[2] = dwItems.get(j3);
        targetCounters[2] = 3;

        int speed = speeds[0];

        // Level 0 and level 1 fall at speeds[0]; levels 2 to 4 use speeds[2].
        if(level == 4){
            speed = speeds[2];
        }else if(level == 2 || level == 3){
            speed = speeds[2];
        }

        // All ten pool items share one speed, so any item manageQueue picks falls at the level's
        // rate.
        dwItems.get(0).setSpeed(speed);
        dwItems.get(1).setSpeed(speed);
        dwItems.get(2).setSpeed(speed);
        dwItems.get(3).setSpeed(speed);
        dwItems.get(4).setSpeed(speed);
        dwItems.get(5).setSpeed(speed);
        dwItems.get(6).setSpeed(speed);
        dwItems.get(7).setSpeed(speed);
        dwItems.get(8).setSpeed(speed);
        dwItems.get(9).setSpeed(speed);

        // The ended game's items leave play, so manageQueue can pick from all of them.
        for (Item item : dwItems) {
            item.setOut();
        }

        // The array length here is what the slot checks in update and draw compare against.
        stack = new Item[LEVEL_ITEMS[level]];
        // Starting lanes are fixed per level, and prevPos and prevPrevPos are then set so the next
        // random lane avoids the last two used.
        if(level == 1 || level == 2){
            // Passing pool item 0 means the opening items all differ from item 0's type.
            stack[0] = manageQueue(dwItems.get(0), 0);
            stack[1] = manageQueue(dwItems.get(0), 2);
            stack[2] = manageQueue(dwItems.get(0), 4);
            prevPos = 2;
            prevPrevPos = 4;
        }else if(level == 3){
            stack[0] = manageQueue(dwItems.get(0), 0);
            stack[1] = manageQueue(dwItems.get(0), 1);
            stack[2] = manageQueue(dwItems.get(0), 3);
            stack[3] = manageQueue(dwItems.get(0), 4);
            prevPos = 3;
            prevPrevPos = 4;
        }else if(level == 4){
            stack[0] = manageQueue(dwItems.get(0), 0);
            stack[1] = manageQueue(dwItems.get(0), 1);
            stack[2] = manageQueue(dwItems.get(0), 2);
            stack[3] = manageQueue(dwItems.get(0), 3);
            stack[4] = manageQueue(dwItems.get(0), 4);
            prevPos = 3;
            prevPrevPos = 4;
        }else{
            stack[0] = manageQueue(dwItems.get(0), 1);
            stack[1] = manageQueue(dwItems.get(0), 3);
            prevPos = 1;
            prevPrevPos = 3;
        }


        // Resetting both values gives a zero-based elapsed time for the new game.
        timeTaken = 0;
        timeStarted = System.currentTimeMillis();
        mediaGamePlay.start();
        mediaGamePlaying = true;
        gameEnded = false;
    }

    private void control() {
        try {
            // A 17 ms sleep caps the loop at about 58 frames a second, fewer once update and draw
            // time is added.
            Thread.sleep(17);
        } catch (InterruptedException e) {
        }
    }


    /**
     * Integer division truncates to whole seconds: 12999 ms shows as 12.
     */
    private String formatTime(long time){
        long sec = time/1000;
        return "" + sec;
    }

    /**
     * A counter of 0 shows " clear", and any other value shows as " x " followed by the count, for
     * example " x 2".
     */
    private String formatCounter(int i){
        String val;
        if(i == 0){
            val = " clear";
        }else{
            val = " x " + i;
        }
        return val;
    }
}
