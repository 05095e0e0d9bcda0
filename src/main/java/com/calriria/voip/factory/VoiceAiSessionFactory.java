/*
 * Returns one of two shared handler beans, chosen by the configured provider.
 */
package com.calriria.voip.factory;

import com.calriria.shared.enums.VoiceAiProviderType;
import com.calriria.voip.config.VoiceAiConfig;
import com.calriria.voip.handler.AiSessionHandler;
import com.calriria.voip.handler.ElevenLabsSessionHandler;
import com.calriria.voip.handler.OpenAiSessionHandler;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Picks the AI session handler of the provider configured in twilio.ai.provider.
 */
@Component
@RequiredArgsConstructor
public class VoiceAiSessionFactory {

    private final VoiceAiConfig voiceAiConfig;
    private final OpenAiSessionHandler openAiSessionHandler;
    private final ElevenLabsSessionHandler elevenLabsSessionHandler;

    /**
     * Only ELEVENLABS selects the ElevenLabs handler; any other value, including null, gets the
     * OpenAI handler. The same instance serves every call, and OpenAiSessionHandler keys its
     * per-call state by session id.
     */
    public AiSessionHandler createHandler() {
        return voiceAiConfig.getProvider() == VoiceAiProviderType.ELEVENLABS
                ? elevenLabsSessionHandler
                : openAiSessionHandler;
    }
}
