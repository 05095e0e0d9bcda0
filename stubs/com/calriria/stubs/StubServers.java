package com.calriria.stubs;

/**
 * Starts every provider stand-in on a fixed local port for a manual run of the service (see
 * README): Twilio 8091, Telnyx 8092, Ziwo 8093, OpenAI Realtime 8094, ElevenLabs 8095. The
 * credentials come from the same environment variables the service reads; the records and scripts
 * from the folder given as first argument (default stubs/data).
 */
public final class StubServers {

    private StubServers() {
    }

    public static void main(String[] args) throws Exception {
        String data = args.length > 0 ? args[0] : "stubs/data";
        new TwilioStub(8091, env("TWILIO_ACCOUNT_SID", "AC_local"), env("TWILIO_AUTH_TOKEN", "local-token"),
                data + "/twilio-calls.json");
        new TelnyxStub(8092, env("TELNYX_API_KEY", "local-telnyx-key"), data + "/telnyx-records.json");
        new ZiwoStub(8093, env("ZIWO_API_KEY", "local-ziwo-key"));
        new OpenAiRealtimeStub(8094, env("OPENAI_API_KEY", "local-openai-key"), data + "/openai-script.json");
        new ElevenLabsStub(8095, env("ELEVENLABS_API_KEY", "local-elevenlabs-key"),
                env("ELEVENLABS_AGENT_ID", "local-agent"), data + "/elevenlabs-script.json");
        System.out.println("Stand-ins running: Twilio :8091, Telnyx :8092, Ziwo :8093, OpenAI :8094, ElevenLabs :8095");
        Thread.currentThread().join();
    }

    private static String env(String name, String fallback) {
        String value = System.getenv(name);
        return value == null || value.isEmpty() ? fallback : value;
    }
}
