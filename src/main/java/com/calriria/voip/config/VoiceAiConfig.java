/*
 * Binds the properties under twilio.ai into a Spring bean that picks the active voice AI provider
 * and holds each provider's API key, model or agent id, and WebSocket endpoint. Both nested
 * settings objects are created on construction, so their getters return non-null holders even when
 * no properties for them are set.
 */
package com.calriria.voip.config;

import com.calriria.shared.enums.VoiceAiProviderType;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * Configuration for AI Voice Assistant providers (OpenAI Realtime API or ElevenLabs)
 */
@Data
@Configuration
@ConfigurationProperties(prefix = "twilio.ai")
public class VoiceAiConfig {

    /**
     * Active AI provider (OPENAI or ELEVENLABS)
     */
    private VoiceAiProviderType provider = VoiceAiProviderType.OPENAI;

    /**
     * OpenAI Realtime API configuration
     */
    private OpenAiSettings openai = new OpenAiSettings();

    /**
     * ElevenLabs Conversational AI configuration
     */
    private ElevenLabsSettings elevenlabs = new ElevenLabsSettings();

    @Data
    public static class OpenAiSettings {
        /**
         * No default, so it stays null unless the property is supplied.
         */
        private String apiKey;
        private String model = "gpt-4o-realtime-preview-2024-10-01";
        private String wsUrl = "wss://api.openai.com/v1/realtime";
    }

    @Data
    public static class ElevenLabsSettings {
        private String apiKey;
        /**
         * No default; it stays null unless configured.
         */
        private String agentId;
        private String wsUrl = "wss://api.elevenlabs.io/v1/convai/conversation";
    }
}
