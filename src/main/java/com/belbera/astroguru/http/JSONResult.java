/*
 * Turns a response string into a JSON array, a JSON object or unparsed text, as the requested
 * result type says. Parse errors are not thrown: they go to ExceptionHandler with the given
 * context, leaving the matching field null. A second constructor wraps an already parsed object.
 */
package com.belbera.astroguru.http;

import android.content.Context;

import com.belbera.astroguru.ExceptionHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONResult {

    public final ResultType resultType;

    public String text;

    public JSONArray jsonArray;

    public JSONObject jsonObject;


    public JSONResult(String text, ResultType resultType, Context applicationContext) {

        if (resultType == ResultType.ARRAY) {

            try {

                this.jsonArray = new JSONArray(text);

            } catch (JSONException e) {

                e.printStackTrace();
                // The raw text goes into the message so the rejected body is reported.
                ExceptionHandler.handleException(new Exception("InvalidJsonArrayException:\n" + text), applicationContext);

            } catch (Exception e) {

                ExceptionHandler.handleException(e, applicationContext);

            }

        } else if (resultType == ResultType.OBJECT) {

            try {

                this.jsonObject = new JSONObject(text);

            } catch (JSONException e) {

                e.printStackTrace();
                ExceptionHandler.handleException(new Exception("InvalidJsonObjectException:\n" + text), applicationContext);

            } catch (Exception e) {
                ExceptionHandler.handleException(e, applicationContext);
            }

        } else {

            // Any other type, STRING or null, keeps the text unparsed.
            this.text = text;

        }
        // This is set even after a failed parse, so the matching field may still be null.
        this.resultType = resultType;

    }

    public JSONResult(JSONObject jsonObject) {

        this.jsonObject = jsonObject;
        this.resultType = ResultType.OBJECT;

    }

    public enum ResultType {
        ARRAY, OBJECT, STRING
    }
}
