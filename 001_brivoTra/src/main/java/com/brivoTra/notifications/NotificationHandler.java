/*
 * Declares an empty class with no fields or methods.
 */
package com.brivoTra.notifications;

public class NotificationHandler {}
