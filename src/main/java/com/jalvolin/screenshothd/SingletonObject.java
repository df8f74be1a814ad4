/*
 * Holds one process-wide state string, "inactive" until set, through a lazily created single
 * instance; the capture service sets it to "active" on create and back to "inactive" on finish.
 */
package com.jalvolin.screenshothd;

public class SingletonObject {
    private String state;
    private static SingletonObject ref;
    private SingletonObject ()
    {
        state = "inactive";
    }
    public static SingletonObject getSingletonObject()
    {
        if (ref == null)
            ref = new SingletonObject();
        return ref;
    }
    public void setState(String input){
        state = input;
    }
    public String getState(){
        return state;
    }
}
