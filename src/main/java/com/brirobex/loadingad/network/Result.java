/*
 * Gson sets these package-private fields by name, and HttpClient reads them directly.
 */
package com.brirobex.loadingad.network;

/** The ad server's answer: code 0 is success, with the data; any other code comes with a message. */
public class Result<T> {
    int code;
    String message;
    T data;
}
