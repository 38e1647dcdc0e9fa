/*
 * A falling object drawn from a drawable resource, whose type is that resource id. A caller places
 * it with setX and setY and puts it in play with setOnScreen(true), since onScreen starts false.
 * Each update drops it by speed pixels and takes it out of play once its top passes the screen's
 * bottom edge. Its hit box is the scaled bitmap's rectangle at its current position.
 */
package com.belnetia;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

public class Item {

    private Bitmap bitmap;
    // The drawable id, which tells the types apart
    private int type;
    private int x;
    private int y;
    private int speed;
    private int maxY;
    private boolean onScreen;

    public Item(Context context, int screenX, int screenY, int type, int speed){
        this.type = type;
        this.speed = speed;
        maxY = screenY;
        // A tenth of the screen width, so five lanes fit
        int size = screenX / 10;
        bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), type), size, size, false);
    }

    // Falls by its speed each frame and leaves play once past the bottom of the screen
    public void update(){
        // Only the top edge is tested: with screenY 800 and speed 10, y 800 is still in play and y
        // 810 is out.
        y += speed;
        if(y > maxY){
            onScreen = false;
        }
    }

    public Rect getHitBox(){
        return new Rect(x, y, x + bitmap.getWidth(), y + bitmap.getHeight());
    }

    // The image at size x size, for the HUD's target icons
    public Bitmap scaleIcon(int size){
        return Bitmap.createScaledBitmap(bitmap, size, size, false);
    }

    public void setOut(){
        onScreen = false;
    }

    public int getType(){
        return type;
    }

    public Bitmap getBitmap(){
        return bitmap;
    }

    public int getWidth(){
        return bitmap.getWidth();
    }

    public int getX(){
        return x;
    }

    public int getY(){
        return y;
    }

    public void setX(int x){
        this.x = x;
    }

    public void setY(int y){
        this.y = y;
    }

    public void setSpeed(int speed){
        this.speed = speed;
    }

    public boolean getOnScreen(){
        return onScreen;
    }

    public void setOnScreen(boolean onScreen){
        this.onScreen = onScreen;
    }
}
