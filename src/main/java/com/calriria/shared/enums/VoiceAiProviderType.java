package com.calriria.shared.enums;

/**
 * Type de provider Voice AI
 */
public enum VoiceAiProviderType {
    /**
     * name() and valueOf() use these exact names, so renaming a constant breaks text matched
     * against it.
     */
    OPENAI,
    ELEVENLABS
}
