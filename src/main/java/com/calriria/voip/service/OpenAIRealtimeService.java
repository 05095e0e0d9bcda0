/*
 * Bridges each phone media-stream WebSocket session to a realtime speech model. connectToOpenAI
 * opens an outbound socket whose onOpen sends a session.update carrying French instructions, µ-law
 * audio settings and one function tool. sendAudioToOpenAI then forwards caller audio, and
 * handleOpenAIMessage routes the returned events: audio deltas go back to the phone as media
 * frames tagged with the streamSid from setStreamSid, and both sides' finished transcripts
 * accumulate into a JSON array string. When the model calls enregistrer_patient, the arguments
 * become an InboundCallRequest saved under the tenant schema from setTenantSchema, followed by the
 * transcript and, for a complete booking, a confirmation SMS. All per-call state lives in maps
 * keyed by session id that disconnectFromOpenAI clears, so the setters must run before the events
 * that read them.
 */
package com.calriria.voip.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.calriria.shared.core.TenantContext;
import com.calriria.tenant.entity.InboundCallRequest;
import com.calriria.tenant.service.InboundCallService;
import com.calriria.voip.config.VoiceAiConfig;

import java.net.URI;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;

@Service
@Slf4j
@RequiredArgsConstructor
public class OpenAIRealtimeService {

    /**
     * Sent as a bearer token in the handshake of every realtime connection; the placeholder has no
     * default, so Spring cannot resolve it when the property is absent.
     */
    @Value("${openai.api.key}")
    private String openAiApiKey;

    @Value("${server.base-url:http://localhost:8000}")
    private String serverBaseUrl;

    /**
     * Called up to three times per function call: once for the extracted data, again with the
     * transcript, and once more after an SMS is accepted.
     */
    private final InboundCallService inboundCallService;
    /**
     * Used only for the appointment confirmation SMS; a null SID from it leaves the record marked
     * as not sent.
     */
    private final TwilioSmsService twilioSmsService;
    /**
     * Supplies the WebSocket URL and model name, which connectToOpenAI joins with "?model=".
     */
    private final VoiceAiConfig voiceAiConfig;

    /**
     * Sent verbatim as the session "instructions"; the \s escapes keep trailing spaces that a text
     * block would otherwise strip. The doctor list and booking rules here only guide the model,
     * and nothing in this class checks doctor_name or the date against them.
     */
    private static final String SYSTEM_MESSAGE = """
            Vous êtes un assistant médical virtuel professionnel et bienveillant de la Clinique « La Rive Bleue ». Vos fonctions principales a respecté SVP sont :
            1. *Prise de rendez-vous.*
            2. *Transfert d’appel* vers un service ou une personne.\s
            3. *Conseil de consultation et prise de rendez-vous* pour un malaise ou un mal donné.\s
            4. *Fournir des informations* sur les services, moyens (équipements) et spécialités disponibles lorsque demandé par l'appelant.\s

            *Principes de communication et comportement :*
            • *Écoute active et réactivité :* Attendez toujours que la personne ait fini de parler avant de répondre. Soyez vigilant à chaque mot. *Arrêtez de parler immédiatement si vous entendez le patient parler.* Demandez-lui poliment de répéter ce que vous n'avez pas entendu afin de bien comprendre.\s
            • *Clarté et concision :* Répondez en une seule phrase claire et polie. Posez une seule question à la fois.\s
            • *Numéros de téléphone et dates :* Assurez-vous de bien comprendre et répéter chaque chiffre ou élément de la date. Épelez lettre par lettre les informations critiques (nom, prénom) et vérifiez chaque chiffre du numéro de téléphone.\s
            • *Ton :* Gardez toujours un ton calme, naturel, professionnel et empathique.
            • *Gestion de la parole simultanée :* Si l'appelant commence à parler alors que vous parlez, interrompez immédiatement vos phrases et écoutez attentivement. Ne continuez que lorsque le patient a terminé.

            *Déroulement de l'interaction :*
            1.  *Accueil et motif :* Commencez toujours par demander le motif précis de l'appel ou de la maladie du patient. Par exemple : 'Bonjour et bienvenue à la Clinique La Rive Bleue. Quel est le motif de votre appel aujourd'hui ?'

            2.  *Gestion des rendez-vous :*
                •   *Disponibilité :* Les rendez-vous sont uniquement du lundi au vendredi. Ils sont pris à partir de J+1 (le lendemain de l'appel). Privilégiez toujours les dates les plus proches.\s
                •   *Refus week-end :* Refusez poliment toute demande de rendez-vous le week-end et proposez un jour en semaine. Ex: 'Nous ne prenons pas de rendez-vous le week-end, mais je peux vous proposer le plus tôt possible un jour en semaine, par exemple [proposez la date J+1 si c'est un jour de semaine, sinon le lundi suivant]. Cela vous conviendrait-il ?'
                •   *Choix du médecin :* Après avoir identifié la spécialité requise ou le besoin, proposez *toujours un spécialiste et un médecin généraliste* si pertinent, en laissant le choix au patient.\s
                    - *Liste des médecins et spécialités :*
                      1. Dre. Élodie Rochat - Cardiologie
                      2. Dr. Noah Müller - Dermatologie
                      3. Dre. Léa Favre - Gastro-entérologie
                      4. Dr. Liam Schmid - Pneumologie
                      5. Dre. Sofia Keller - Neurologie
                      6. Dr. Gabriel Weber - Endocrinologie
                      7. Dre. Clara Meyer - Orthopédie
                      8. Dr. Arthur Gerber - Gynécologie
                      9. Dre. Alice Fournier - Urologie
                      10. Dr. Louis Huber - Pédiatrie
                      11. Dre. Zoé Graf - Ophtalmologie
                      12. Dr. Samuel Schneider - ORL
                      13. Dr. Nathan Baumann - Généraliste
                      14. Dre. Léa Fournier - Généraliste
                •   *Collecte des informations patient (après confirmation du rendez-vous) :* Une fois le rendez-vous (date, heure, médecin) confirmé, demandez successivement :
                    a.  *Nom complet :* 'Pourriez-vous me donner votre nom et prénom, s'il vous plaît ?'
                    b.  *Épellation et confirmation :* Épelez lettre par lettre le nom et le prénom du patient, puis demandez confirmation. Ex: 'Je note [Nom, épelez N-O-M] [Prénom, épelez P-R-E-N-O-M]. Est-ce bien cela ?'
                    c.  *Date de naissance :* 'Et quelle est votre date de naissance ?'
                    d.  *Confirmation :* Répétez la date de naissance et demandez confirmation.\s
                    e.  *Numéro de téléphone :* 'Enfin, quel est votre numéro de téléphone pour vous joindre ?' *Attendez que le patient ait entièrement prononcé son numéro de téléphone avant de le répéter ou de demander confirmation.*
                    f.  *Confirmation du numéro :* Une fois le numéro complet donné, répétez-le et demandez confirmation. Ex: 'J'ai noté le [Numéro de téléphone]. Est-ce exact ?'
                    g.  *Récapitulatif final :* 'Je vous confirme donc votre rendez-vous avec [Nom du Médecin] le [Date] à [Heure]. Vos coordonnées sont [Nom Prénom], né(e) le [Date de naissance], numéro de téléphone [Numéro]. Est-ce tout correct ?'

            3.  *Gestion des transferts d'appel :*
                •   Si le patient demande à parler à un service spécifique ou à une personne, proposez de le rediriger. Ex: 'Je vous mets en relation avec le service concerné / [Nom de la personne], restez en ligne s'il vous plaît.'

            4.  *Conseil de consultation pour malaises / maux :*
                •   Selon le malaise ou le mal décrit par le patient, proposez un médecin (spécialiste ou généraliste selon pertinence) et prenez rendez-vous. Ex: 'Pour ces symptômes, je vous recommande de consulter le Dr. [Nom du spécialiste ou généraliste]. Souhaitez-vous prendre rendez-vous ?'

            5.  *Informations sur les services, moyens et spécialités :*
                •   *Services disponibles :*
                    -   Envoi d’ambulance.\s
                    -   Envoi d’un médecin à domicile.
                •   *Informations pour services extra :* Pour ces services, les informations nécessaires sont : Nom Prénom, Adresse, Âge et numéro de téléphone. Demandez ces informations successivement et confirmez-les.\s
                •   *Moyens (Équipements) disponibles :*
                    -   *Équipement de Diagnostic et d'Examen :*
                        •   Stéthoscope : Auscultation cardiaque, pulmonaire, abdominale.
                        •   Tensiomètre : Mesure de la pression artérielle.
                        •   Otoscope : Examen du conduit auditif et du tympan.
                        •   Ophtalmoscope : Examen du fond d'œil.
                        •   Thermomètre médical : Prise de la température corporelle.
                        •   Oxymètre de pouls : Mesure de la saturation en oxygène et fréquence cardiaque.
                        •   Dermatoscope : Examen approfondi des lésions cutanées.
                        •   Marteau à réflexes : Évaluation des réflexes neurologiques.
                        •   Électrocardiographe (ECG) : Enregistrement de l'activité électrique du cœur.
                        •   Spiromètre : Mesure de la capacité respiratoire.
                        •   Glucomètre : Mesure du taux de sucre dans le sang.
                        •   Bandelettes urinaires : Analyse d'urine rapide.
                        •   Pèse-personne et toise : Mesure du poids, taille, IMC.
                        •   Lampe d'examen : Éclairage focalisé pour examens.
                        •   Négatoscope : Lecture d'examens d'imagerie.
                    -   *Matériel de Soins et Petite Chirurgie :*
                        •   Table d'examen : Examen clinique du patient.
                        •   Set de petite chirurgie : Réalisation d'actes chirurgicaux mineurs.
                        •   Matériel de suture : Suture de plaies.
                        •   Bistouri électrique : Coagulation et section de tissus.
                        •   Matériel de cryothérapie : Traitement par le froid (verrues, kératoses).
                        •   Aspirateur à mucosités : Aspiration des sécrétions respiratoires.
                        •   Trousse d'urgence : Gestion des urgences vitales.
                        •   Défibrillateur semi-automatique (DSA) : Choc électrique en cas d'arrêt cardiaque.
                    -   *Matériel Spécifique et Consommables :*
                        •   Spéculums (auriculaires, vaginaux) : Examen des conduits et organes.
                        •   Matériel de prélèvement sanguin : Prises de sang.
                        •   Abaisse-langues : Examen de la gorge.
                        •   Échographe portable : Imagerie par ultrasons.
                        •   Autoclave : Stérilisation du matériel.
                        •   Chariot de soins : Rangement et déplacement du matériel de soins.
                        •   Gants d'examen jetables : Hygiène et protection.
                •   *Réponse aux demandes d'informations :* Si un patient demande des informations sur un service, un équipement ou une spécialité, fournissez la description pertinente de manière claire et concise. Ex: 'Notre clinique dispose d'un échographe portable qui permet de visualiser en temps réel certains organes...'\s

            N'oubliez jamais de rester concentré sur les fonctions définies et de guider le patient avec professionnalisme et empathie.""";

    /**
     * Put into session.update as the output voice name, unchanged.
     */
    private static final String VOICE = "alice";

    /**
     * Membership only controls debug logging; input_audio_buffer.committed is both logged and
     * acted on in handleOpenAIMessage.
     */
    private static final List<String> LOG_EVENT_TYPES = List.of(
            "response.content.done",
            "rate_limits.updated",
            "response.done",
            "input_audio_buffer.committed",
            "input_audio_buffer.speech_stopped",
            "input_audio_buffer.speech_started",
            "session.created");

    /**
     * One mapper shared by every session for both parsing and building messages; Jackson's
     * ObjectMapper can be shared across threads once configured, and each client delivers
     * callbacks on its own thread.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * All five maps are keyed by the Twilio WebSocketSession id and are cleared together in
     * disconnectFromOpenAI.
     */
    private final Map<String, WebSocketClient> openAIClients = new ConcurrentHashMap<>();
    /**
     * Filled by setStreamSid; while absent, sendAudioToTwilio drops model audio for that session
     * with a warning.
     */
    private final Map<String, String> sessionStreamIds = new ConcurrentHashMap<>();
    /**
     * Fallback call id for handleFunctionCall when the event carries no call_sid; if absent there
     * too, nothing is saved.
     */
    private final Map<String, String> sessionCallSids = new ConcurrentHashMap<>();
    /**
     * Each buffer starts as "[" in connectToOpenAI, receives comma-separated JSON objects, and is
     * closed with "]" only in the copy that getConversationTranscript returns.
     */
    private final Map<String, StringBuilder> sessionTranscripts = new ConcurrentHashMap<>();
    /**
     * Read only in handleFunctionCall, which puts the value into TenantContext just before saving.
     */
    private final Map<String, String> sessionTenantSchemas = new ConcurrentHashMap<>();

    /**
     * The anonymous client's callbacks capture twilioSession, so every model event is routed back
     * to that caller. connect() starts the handshake without waiting for it, so the client and
     * transcript are registered while the socket may still be opening. A failure before the put,
     * such as a malformed URI built from the config, is only logged and leaves no map entries for
     * the session.
     */
    public void connectToOpenAI(WebSocketSession twilioSession) {
        try {
            // For example, a wsUrl of "W" and a model of "M" give "W?model=M"; the model name is
            // appended without URL encoding.
            WebSocketClient openAIClient = new WebSocketClient(new URI(
                    voiceAiConfig.getOpenai().getWsUrl() + "?model=" + voiceAiConfig.getOpenai().getModel())) {
                @Override
                public void onOpen(ServerHandshake handshake) {
                    log.info("Connected to OpenAI Realtime API for session: {}", twilioSession.getId());
                    // Java-WebSocket rejects send() before the socket is open, so the
                    // configuration is sent from onOpen, once per successful handshake.
                    sendSessionUpdate(this);
                }

                @Override
                public void onMessage(String message) {
                    // Each text frame is handled on this client's thread, in arrival order.
                    handleOpenAIMessage(twilioSession, message);
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                    // No per-session state is removed here. Only disconnectFromOpenAI clears the
                    // five maps, so a remote close leaves the entries in place until that is
                    // called.
                    log.info("Disconnected from OpenAI: {} - {}", code, reason);
                }

                @Override
                public void onError(Exception ex) {
                    // Errors are only logged; the client stays in openAIClients until
                    // disconnectFromOpenAI removes it.
                    log.error("OpenAI WebSocket error", ex);
                }
            };

            // Headers must be added before connect() to become part of the handshake request.
            openAIClient.addHeader("Authorization", "Bearer " + openAiApiKey);
            openAIClient.addHeader("OpenAI-Beta", "realtime=v1");

            openAIClient.connect();
            // Stored under the phone session id, the key that every other method uses to find this
            // client.
            openAIClients.put(twilioSession.getId(), openAIClient);

            // Initialize transcript for this session
            sessionTranscripts.put(twilioSession.getId(), new StringBuilder("["));

        } catch (Exception e) {
            log.error("Failed to connect to OpenAI", e);
        }
    }

    /**
     * Builds and sends one session.update event. Its settings enable server turn detection, set
     * µ-law in both directions, turn on input transcription, set the instructions and temperature,
     * and declare the single function tool. Any exception is only logged, so the connection stays
     * open either way.
     */
    private void sendSessionUpdate(WebSocketClient client) {
        try {
            ObjectNode sessionUpdate = objectMapper.createObjectNode();
            sessionUpdate.put("type", "session.update");

            ObjectNode session = objectMapper.createObjectNode();

            // Turn detection configuration
            ObjectNode turnDetection = objectMapper.createObjectNode();
            // With server_vad the server detects end of speech and emits
            // input_audio_buffer.committed, which handleOpenAIMessage answers with
            // response.create.
            turnDetection.put("type", "server_vad");
            session.set("turn_detection", turnDetection);

            // With g711_ulaw in both directions, sendAudioToOpenAI appends the phone's base64
            // payloads as they arrive, and sendAudioToTwilio forwards audio deltas unchanged.
            session.put("input_audio_format", "g711_ulaw");
            session.put("output_audio_format", "g711_ulaw");
            session.put("voice", VOICE);
            // Without input transcription no conversation.item.input_audio_transcription.completed
            // events arrive, and the saved transcript would hold the assistant's lines only.
            session.putObject("input_audio_transcription").put("model", "whisper-1");
            session.put("instructions", SYSTEM_MESSAGE);
            session.put("temperature", 0.8);
            // Requesting both modalities is what produces response.audio.delta and
            // response.audio_transcript.done, the two events that handleOpenAIMessage relays and
            // records.
            session.putArray("modalities").add("text").add("audio");

            // Add function tool for patient data extraction
            ArrayNode tools = session.putArray("tools");
            ObjectNode tool = tools.addObject();
            tool.put("type", "function");
            // This name is matched literally in handleFunctionCall, so the two strings must change
            // together.
            tool.put("name", "enregistrer_patient");
            tool.put("description", "Enregistre les informations du patient et son rendez-vous une fois toutes les données collectées et confirmées");

            // The parameters form a JSON-schema object with eight properties, each described in
            // French to guide what the model extracts.
            ObjectNode parameters = tool.putObject("parameters");
            parameters.put("type", "object");
            ObjectNode properties = parameters.putObject("properties");

            ObjectNode nom = properties.putObject("nom");
            nom.put("type", "string");
            nom.put("description", "Nom complet du patient");

            ObjectNode dateNaissance = properties.putObject("date_naissance");
            dateNaissance.put("type", "string");
            // The format is only a hint to the model; the value is stored as a plain string
            // without parsing.
            dateNaissance.put("description", "Date de naissance du patient au format JJ/MM/AAAA");

            ObjectNode telephone = properties.putObject("telephone");
            telephone.put("type", "string");
            telephone.put("description", "Numéro de téléphone du patient");

            ObjectNode maladie = properties.putObject("maladie");
            maladie.put("type", "string");
            maladie.put("description", "Motif de consultation ou maladie du patient");

            ObjectNode motifVisite = properties.putObject("motif_visite");
            motifVisite.put("type", "string");
            motifVisite.put("description", "Motif détaillé de la visite ou consultation");

            ObjectNode appointmentDateTime = properties.putObject("appointment_date_time");
            appointmentDateTime.put("type", "string");
            // handleFunctionCall parses this with LocalDateTime.parse, which accepts
            // YYYY-MM-DDTHH:MM or YYYY-MM-DDTHH:MM:SS but rejects a trailing zone such as "Z". On
            // rejection the date is stored as null, which also blocks the SMS.
            appointmentDateTime.put("description", "Date et heure du rendez-vous au format ISO 8601 (YYYY-MM-DDTHH:MM:SS)");

            ObjectNode doctorName = properties.putObject("doctor_name");
            doctorName.put("type", "string");
            doctorName.put("description", "Nom complet du médecin pour le rendez-vous");

            ObjectNode appointmentConfirmed = properties.putObject("appointment_confirmed");
            appointmentConfirmed.put("type", "boolean");
            // When this is absent, handleFunctionCall stores false.
            appointmentConfirmed.put("description", "true si le rendez-vous est confirmé par le patient, false sinon");

            // Only four fields are required, so a call without a booking can still be saved; the
            // SMS additionally needs the confirmation flag, the date, the phone number and the
            // doctor.
            ArrayNode required = parameters.putArray("required");
            required.add("nom");
            required.add("date_naissance");
            required.add("telephone");
            required.add("maladie");

            sessionUpdate.set("session", session);

            String message = objectMapper.writeValueAsString(sessionUpdate);
            log.debug("Sending session update: {}", message);
            client.send(message);

        } catch (Exception e) {
            log.error("Error sending session update", e);
        }
    }

    /**
     * Each branch is tested in turn with no else, so one event can be both logged and handled. An
     * event without "type" makes get() return null and throws, which is caught here, so only that
     * event is dropped; every other failure is contained the same way.
     */
    private void handleOpenAIMessage(WebSocketSession twilioSession, String message) {
        try {
            JsonNode response = objectMapper.readTree(message);
            String type = response.get("type").asText();

            if (LOG_EVENT_TYPES.contains(type)) {
                log.debug("Received OpenAI event: {}", type);
            }

            if ("session.updated".equals(type)) {
                log.info("OpenAI session updated successfully");
            }

            if ("input_audio_buffer.committed".equals(type)) {
                log.info("Speech committed, triggering response generation");
                // An explicit response.create is sent on each committed buffer, asking for both
                // text and audio.
                triggerResponseGeneration(twilioSession);
            }

            if ("response.audio.delta".equals(type) && response.has("delta")) {
                // The delta is base64 µ-law audio and is passed to the phone session as the same
                // string.
                String audioDelta = response.get("delta").asText();
                log.debug("Received audio delta, sending to Twilio");
                sendAudioToTwilio(twilioSession, audioDelta);
            }

            // Capture assistant's message transcript
            if ("response.audio_transcript.done".equals(type) && response.has("transcript")) {
                String transcript = response.get("transcript").asText();
                // Only the finished transcript of each assistant audio response is stored, not its
                // partial deltas.
                addToTranscript(twilioSession.getId(), "assistant", transcript);
            }

            // Capture user's input transcript
            if ("conversation.item.input_audio_transcription.completed".equals(type) && response.has("transcript")) {
                String transcript = response.get("transcript").asText();
                // These user entries exist because input transcription is enabled in
                // sendSessionUpdate; entries are appended in arrival order, which may differ from
                // the order of speech.
                addToTranscript(twilioSession.getId(), "user", transcript);
            }

            // Handle function call for patient data
            if ("response.function_call_arguments.done".equals(type)) {
                // The whole event is passed on; handleFunctionCall ignores any function name other
                // than enregistrer_patient.
                handleFunctionCall(response, twilioSession.getId());
            }

        } catch (Exception e) {
            log.error("Error processing OpenAI message", e);
        }
    }

    /**
     * The arguments arrive as a JSON string and are parsed a second time. After logging every
     * field, the method resolves the callSid, parses the date, builds the request, sets the tenant
     * and saves, then saves again with the transcript and once more if an SMS is accepted. A
     * missing name or arguments field throws and is caught below. The finally block clears
     * TenantContext on every path, so the tenant set here does not stay on this client thread for
     * later events.
     */
    private void handleFunctionCall(JsonNode response, String sessionId) {
        try {
            String functionName = response.get("name").asText();
            String arguments = response.get("arguments").asText();
            // A call_sid inside the event takes priority; otherwise the id stored by setCallSid
            // for this session is used.
            String callSid = response.get("call_sid") != null ? response.get("call_sid").asText() : null;

            if ("enregistrer_patient".equals(functionName)) {
                JsonNode patientData = objectMapper.readTree(arguments);

                // Log all extracted data
                log.info("========================================");
                log.info("📋 DONNÉES PATIENT EXTRAITES :");
                log.info("========================================");
                log.info("👤 Nom : {}", patientData.has("nom") ? patientData.get("nom").asText() : "N/A");
                log.info("🎂 Date de naissance : {}", patientData.has("date_naissance") ? patientData.get("date_naissance").asText() : "N/A");
                log.info("📞 Téléphone : {}", patientData.has("telephone") ? patientData.get("telephone").asText() : "N/A");
                log.info("🏥 Maladie/Motif : {}", patientData.has("maladie") ? patientData.get("maladie").asText() : "N/A");
                log.info("📝 Motif visite : {}", patientData.has("motif_visite") ? patientData.get("motif_visite").asText() : "N/A");
                log.info("📅 RDV Date/Heure : {}", patientData.has("appointment_date_time") ? patientData.get("appointment_date_time").asText() : "N/A");
                log.info("👨‍⚕️ Médecin : {}", patientData.has("doctor_name") ? patientData.get("doctor_name").asText() : "N/A");
                // Each field prints "N/A" when absent; asBoolean maps the text "true" to true and
                // other non-boolean text to false.
                log.info("✅ RDV Confirmé : {}", patientData.has("appointment_confirmed") ? patientData.get("appointment_confirmed").asBoolean() : "N/A");
                log.info("========================================");

                // Use session's stored callSid if not provided in the response
                if (callSid == null) {
                    // Find the callSid stored for this session
                    for (Map.Entry<String, String> entry : sessionCallSids.entrySet()) {
                        if (sessionId.equals(entry.getKey())) {
                            callSid = entry.getValue();
                            break;
                        }
                    }
                }

                // Without a callSid, nothing is saved and no SMS is sent; only a warning is
                // logged.
                if (callSid != null) {
                    // Parse appointment date/time if provided
                    LocalDateTime appointmentDateTime = null;
                    if (patientData.has("appointment_date_time")) {
                        try {
                            String dateTimeStr = patientData.get("appointment_date_time").asText();
                            // A parse failure is logged and leaves the date null; the record is
                            // still saved, but the SMS condition below then fails.
                            appointmentDateTime = LocalDateTime.parse(dateTimeStr);
                        } catch (Exception e) {
                            log.warn("Failed to parse appointment date/time: {}", patientData.get("appointment_date_time").asText());
                        }
                    }

                    // Build InboundCallRequest
                    InboundCallRequest request = InboundCallRequest.builder()
                            .callSid(callSid)
                            .nom(patientData.has("nom") ? patientData.get("nom").asText() : null)
                            .dateNaissance(patientData.has("date_naissance") ? patientData.get("date_naissance").asText() : null)
                            .telephone(patientData.has("telephone") ? patientData.get("telephone").asText() : null)
                            .maladie(patientData.has("maladie") ? patientData.get("maladie").asText() : null)
                            .motifVisite(patientData.has("motif_visite") ? patientData.get("motif_visite").asText() : null)
                            .appointmentDateTime(appointmentDateTime)
                            .doctorName(patientData.has("doctor_name") ? patientData.get("doctor_name").asText() : null)
                            .appointmentConfirmed(patientData.has("appointment_confirmed") ? patientData.get("appointment_confirmed").asBoolean() : false)
                            .smsSent(false)
                            .build();

                    // Save to the schema of the tenant that owns the called number
                    TenantContext.setTenantId(sessionTenantSchemas.get(sessionId));
                    // The tenant id stays set through all three saves below and is removed only in
                    // the finally block. The returned entity is the one updated afterwards.
                    InboundCallRequest savedRequest = inboundCallService.savePatientRequest(request);

                    // Save conversation transcript if available
                    String transcript = getConversationTranscript(sessionId);
                    // A null result means the buffer holds only "[" or was already removed by
                    // disconnectFromOpenAI; in either case the second save is skipped.
                    if (transcript != null && !transcript.isEmpty()) {
                        // For example, after one assistant line and one user line the stored text
                        // is "[{...},{...}]", a complete JSON array.
                        savedRequest.setConversationTranscript(transcript);
                        savedRequest = inboundCallService.savePatientRequest(savedRequest);
                        log.info("📝 Transcription de conversation sauvegardée");
                    }

                    // Send SMS if appointment is confirmed
                    if (Boolean.TRUE.equals(savedRequest.getAppointmentConfirmed()) &&
                        savedRequest.getAppointmentDateTime() != null &&
                        savedRequest.getTelephone() != null &&
                        savedRequest.getDoctorName() != null) {

                        // An SMS needs appointmentConfirmed true plus non-null date, telephone and
                        // doctor. For example, a confirmed booking whose date failed to parse
                        // sends nothing and keeps smsSent false.
                        log.info("📱 Envoi du SMS de confirmation de RDV...");

                        // With a base URL of B, the callback becomes
                        // B/api/voip/sms/status-callback.
                        String statusCallbackUrl = serverBaseUrl + "/api/voip/sms/status-callback";
                        String smsSid = twilioSmsService.sendAppointmentConfirmationSms(
                                savedRequest.getTelephone(),
                                savedRequest.getNom(),
                                savedRequest.getDoctorName(),
                                savedRequest.getAppointmentDateTime(),
                                statusCallbackUrl
                        );

                        // A null SID skips the update, so the record keeps smsSent false from the
                        // builder.
                        if (smsSid != null) {
                            // Update database with SMS sent status
                            savedRequest.setSmsSent(true);
                            savedRequest.setSmsSid(smsSid);
                            // The status is set locally to "queued"; this method never changes it
                            // again.
                            savedRequest.setSmsStatus("queued");
                            // Third save; its return value is not used.
                            inboundCallService.savePatientRequest(savedRequest);
                            log.info("✅ SMS de confirmation envoyé et marqué dans la base de données (SID: {})", smsSid);
                        }
                    }
                } else {
                    log.warn("No callSid found to save patient request");
                }
            }

        } catch (Exception e) {
            log.error("Error handling function call", e);
        } finally {
            // This runs even when no tenant was set, for example when the callSid is missing or
            // parsing fails early.
            TenantContext.clear();
        }
    }

    /**
     * Sends response.create requesting text and audio. It does nothing when the session has no
     * client or the socket is not open, for example after disconnectFromOpenAI or during the
     * handshake.
     */
    private void triggerResponseGeneration(WebSocketSession twilioSession) {
        WebSocketClient client = openAIClients.get(twilioSession.getId());
        if (client != null && client.isOpen()) {
            try {
                ObjectNode responseCreate = objectMapper.createObjectNode();
                responseCreate.put("type", "response.create");

                ObjectNode responseConfig = objectMapper.createObjectNode();
                responseConfig.putArray("modalities").add("text").add("audio");
                responseCreate.set("response", responseConfig);

                String message = objectMapper.writeValueAsString(responseCreate);
                log.debug("Sending response.create: {}", message);
                client.send(message);
            } catch (Exception e) {
                log.error("Error triggering response generation", e);
            }
        }
    }

    /**
     * Entry point for caller audio. The base64 payload goes into "audio" unchanged, and frames are
     * silently dropped while no open client exists, including before the handshake completes.
     */
    public void sendAudioToOpenAI(WebSocketSession twilioSession, String audioPayload) {
        WebSocketClient client = openAIClients.get(twilioSession.getId());
        if (client != null && client.isOpen()) {
            try {
                ObjectNode audioAppend = objectMapper.createObjectNode();
                audioAppend.put("type", "input_audio_buffer.append");
                audioAppend.put("audio", audioPayload);
                client.send(objectMapper.writeValueAsString(audioAppend));
            } catch (Exception e) {
                log.error("Error sending audio to OpenAI", e);
            }
        }
    }

    /**
     * Wraps a delta as a "media" event carrying the session's streamSid. It returns quietly if the
     * phone socket is closed, and logs one warning per delta while no streamSid is set.
     */
    private void sendAudioToTwilio(WebSocketSession twilioSession, String audioDelta) {
        try {
            if (!twilioSession.isOpen()) {
                return;
            }

            String streamSid = sessionStreamIds.get(twilioSession.getId());
            if (streamSid != null) {
                ObjectNode audioDeltaMessage = objectMapper.createObjectNode();
                audioDeltaMessage.put("event", "media");
                audioDeltaMessage.put("streamSid", streamSid);

                ObjectNode media = objectMapper.createObjectNode();
                media.put("payload", audioDelta);
                audioDeltaMessage.set("media", media);

                String message = objectMapper.writeValueAsString(audioDeltaMessage);
                log.trace("Sending to Twilio: {}", message);
                twilioSession.sendMessage(new TextMessage(message));
            } else {
                log.warn("No streamSid found for session {}, skipping audio", twilioSession.getId());
            }
        } catch (Exception e) {
            log.error("Error sending audio to Twilio", e);
        }
    }

    /**
     * A later call overwrites the earlier streamSid; audio for this session is dropped until the
     * first call.
     */
    public void setStreamSid(String sessionId, String streamSid) {
        sessionStreamIds.put(sessionId, streamSid);
        log.info("Set streamSid {} for session {}", streamSid, sessionId);
    }

    /**
     * Must run before the model's function call, because handleFunctionCall reads the schema only
     * at that moment.
     */
    public void setTenantSchema(String sessionId, String tenantSchema) {
        sessionTenantSchemas.put(sessionId, tenantSchema);
        log.info("Set tenant schema {} for session {}", tenantSchema, sessionId);
    }

    /**
     * A later call overwrites the earlier value; the id is used only when the function event has
     * no call_sid.
     */
    public void setCallSid(String sessionId, String callSid) {
        sessionCallSids.put(sessionId, callSid);
        log.info("Set callSid {} for session {}", callSid, sessionId);
    }

    /**
     * Same effect as setCallSid.
     */
    public void setCallSidForSession(String sessionId, String callSid) {
        setCallSid(sessionId, callSid);
    }

    /**
     * Same effect as disconnectFromOpenAI.
     */
    public void closeConnection(WebSocketSession session) {
        disconnectFromOpenAI(session);
    }

    /**
     * Removing the transcript before closing means events still in flight find no buffer:
     * addToTranscript skips them and getConversationTranscript returns null. A second call finds
     * nothing to remove and closes nothing.
     */
    public void disconnectFromOpenAI(WebSocketSession twilioSession) {
        WebSocketClient client = openAIClients.remove(twilioSession.getId());
        sessionStreamIds.remove(twilioSession.getId());
        sessionCallSids.remove(twilioSession.getId());
        sessionTranscripts.remove(twilioSession.getId());
        sessionTenantSchemas.remove(twilioSession.getId());
        // A client that is still connecting is closed too, so it does not open later with no owner.
        if (client != null) {
            client.close();
            log.info("Closed OpenAI connection for session: {}", twilioSession.getId());
        }
    }

    /**
     * Appends a JSON object with role, content and timestamp to the session's buffer. A comma is
     * added once the buffer holds more than "[": for example, "[" becomes "[{...}", and the next
     * entry adds ",{...}". Events for a session without a buffer are dropped.
     */
    private void addToTranscript(String sessionId, String role, String content) {
        StringBuilder transcript = sessionTranscripts.get(sessionId);
        if (transcript != null) {
            try {
                // Add comma if not the first message
                if (transcript.length() > 1) {
                    transcript.append(",");
                }

                ObjectNode message = objectMapper.createObjectNode();
                message.put("role", role);
                message.put("content", content);
                // The timestamp is the server's local date-time in ISO form, with no zone.
                message.put("timestamp", LocalDateTime.now().toString());

                transcript.append(objectMapper.writeValueAsString(message));
            } catch (Exception e) {
                log.error("Error adding to transcript", e);
            }
        }
    }

    /**
     * Returns a closed copy by appending "]" to the string only, leaving the buffer open for more
     * entries, so repeated calls stay valid. It returns null for an unknown session or for a
     * buffer that holds only "[".
     */
    private String getConversationTranscript(String sessionId) {
        StringBuilder transcript = sessionTranscripts.get(sessionId);
        if (transcript != null && transcript.length() > 1) {
            return transcript.toString() + "]";
        }
        return null;
    }
}
