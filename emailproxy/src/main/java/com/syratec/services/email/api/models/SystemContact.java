/*
 * Contact subtype that adds nothing to Contact's address.
 */
package com.syratec.services.email.api.models;

public class SystemContact extends Contact {
}
