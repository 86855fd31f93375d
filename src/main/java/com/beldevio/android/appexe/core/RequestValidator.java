/*
 * Checks that a request dictionary carries the parameters a named action needs. validateRequest
 * picks the action by its name, ignoring case, and runs the two private checks in a fixed order.
 * It returns the first negative code it gets, and returns 1 when every check passes or the action
 * has no checks.
 */
package com.beldevio.android.appexe.core;

import model.JsonObject;
import model.StringValue;

/**
 * Enables us to perform basic validation on an incoming request
 */

public class RequestValidator {

    /**
     * Returns 1 for a non-empty StringValue, -200 for an empty one, and -100 when the key is missing
     * or holds another type.
     */
    private static int checkStringParam(JsonObject jo,String paramName){
        int returncode = 1;
        if(jo.containsKey(paramName)){
            // The value's class must be exactly StringValue. A subclass counts as the wrong type
            // and gives -100.
            if(((jo.get(paramName)).getClass().equals(StringValue.class))) {
                String str = ((StringValue)jo.get(paramName)).toString();
                if(str.length()<=0)
                    returncode = -200;
            } else
                returncode = -100;
        }  else
            returncode = -100;
        return returncode;
    }

    /**
     * Accepts only an JsonObject value. Returns -200 when it has no entries and -100 when the
     * key is missing or holds another type.
     */
    private static int checkArrayParam(JsonObject jo,String paramName){
        int returncode = 1;
        if(jo.containsKey(paramName)){
            if(((jo.get(paramName)).getClass().equals(JsonObject.class))) {
               int length = ((JsonObject)jo.get(paramName)).size();
               if(length<=0)
                   returncode = -200;
            } else
                returncode = -100;
        }  else
            returncode = -100;
        return returncode;
    }

    /**
     * Returns 1 on success, -100 for a missing or wrongly typed parameter, and -200 for an empty
     * one. For example, a RemoteSelect with a valid ServiceName and database but an empty table
     * string returns -200, and where, order and action are never checked.
     */
    public static int validateRequest(String action,JsonObject jo){
        int returncode = 1;
        int tmp;

        // action must not be null, since equalsIgnoreCase is called on it.
        if(action.equalsIgnoreCase("RemoteSelect")){
            tmp = checkStringParam(jo,"ServiceName");
            // Any failure of the service name, an empty string included, is folded into -100. The
            // later parameters pass their own code through.
            if(tmp<1) return -100;
            tmp = checkStringParam(jo,"database");
            if(tmp<0) return tmp;
            tmp = checkStringParam(jo,"table");
            if(tmp<0) return tmp;
            tmp = checkArrayParam(jo,"where");
            if(tmp<0) return tmp;
            tmp = checkArrayParam(jo,"order");
            if(tmp<0) return tmp;
            tmp = checkArrayParam(jo,"action");
            if(tmp<0) return tmp;

        }
        else if(action.equalsIgnoreCase("RemoteInsert")){
            tmp = checkStringParam(jo,"table");
            if(tmp<0) return tmp;

        } else if(action.equalsIgnoreCase("RemoteUpdate")){
            tmp = checkStringParam(jo,"servicename");
            if(tmp<1) return -100;
            tmp = checkStringParam(jo,"table");
            if(tmp<0) return tmp;

        } else if(action.equalsIgnoreCase("RemoteDelete")){
            tmp = checkStringParam(jo,"servicename");
            if(tmp<1) return -100;
            tmp = checkStringParam(jo,"table");
            if(tmp<0) return tmp;

        } else if(action.equalsIgnoreCase("SendTrackingLog") ||
                action.equalsIgnoreCase("CheckVersion") ||
                action.equalsIgnoreCase("RemoteCustomSelect") ||
                action.equalsIgnoreCase("RemoteCustomInsert") ||
                action.equalsIgnoreCase("RemoteCustomUpdate") ||
                action.equalsIgnoreCase("RemoteCustomDelete") ||
                action.equalsIgnoreCase("SyncronizeDB")){
        } else if(action.equalsIgnoreCase("Register")){
            tmp = checkStringParam(jo,"useremail");
            if(tmp<0) return tmp;
            tmp = checkStringParam(jo,"userpassword");
            if(tmp<0) return tmp;


        } else if(action.equalsIgnoreCase("Login")){
            tmp = checkStringParam(jo,"useremail");
            if(tmp<0) return tmp;
            tmp = checkStringParam(jo,"userpassword");
            if(tmp<0) return tmp;

        }

        // This line is reached when every check passes, for the listed actions that have no
        // checks, and for any action name that matches no branch, so an unknown action validates
        // as 1.
        return returncode;
    }
}
