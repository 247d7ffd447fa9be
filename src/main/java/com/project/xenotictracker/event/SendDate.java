/*
 * Carries no fields or methods; only its type has meaning.
 */
package com.project.xenotictracker.event;

public class SendDate {
}
