/*
 * The player's figure on the bottom edge. Touches set a target through startMove and inMoving, and
 * each update walks it toward that target until stopMove, always keeping it wholly on screen. It
 * starts centred with three lives, and takeLife counts down with no lower limit.
 */
package com.belnetia;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

public class Monkey {

    private Bitmap bitmap;
    private int x;
    private int y;
    private int maxX;
    // Pixels walked per frame towards the finger
    private int speed;
    private int targetX;
    private boolean moving;
    private int life = 3;

    public Monkey(Context context, int screenX, int screenY){
        // Wide enough to catch the items of one lane
        int size = screenX / 8;
        bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.monkey), size, size, false);
        maxX = screenX - size;
        speed = screenX / 40;
        x = maxX / 2;
        y = screenY - size;
    }

    public void startMove(int x, int y){
        moving = true;
        inMoving(x, y);
    }

    public void inMoving(int x, int y){
        // Aims the figure's middle at the finger: width 40 and a finger at 319 give target 299,
        // which update then clamps to maxX 280.
        targetX = x - bitmap.getWidth() / 2;
    }

    public void stopMove(){
        moving = false;
    }

    // Walks along the bottom of the screen after the finger, inside the screen
    public void update(){
        if(moving){
            // The step is the gap to the target, capped at speed either way. On a 320-wide screen
            // speed is 8, so from x 140 toward 280 it moves 8 a frame and ends on the exact
            // target.
            x += Math.max(-speed, Math.min(targetX - x, speed));
            x = Math.max(0, Math.min(x, maxX));
        }
    }

    public Rect getHitbox(){
        return new Rect(x, y, x + bitmap.getWidth(), y + bitmap.getHeight());
    }

    public int getLife(){
        return life;
    }

    public void takeLife(){
        life--;
    }

    public Bitmap getBitmap(){
        return bitmap;
    }

    public int getX(){
        return x;
    }

    public int getY(){
        return y;
    }
}
