/*
 * Gives an interaction's id, which injectInteractionContext logs under the IID key.
 */
package com.syratec.foundation.logging;

public interface ILoggingInteractionContext {
    String getInteractionId();

    String getLogString();
}
