package com.calriria.shared.enums;

/**
 * VoIP providers a phone number or a VoIP configuration belongs to.
 */
public enum Provider {
    TWILIO,
    TELNYX,
    ZIWO
}
