package backend;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Stand-in for the app's backend (accounts, sync API, lookup), which can't be had here: a small
 * HTTP server on loopback that answers the requests of ServerRequest, DataSyncRequest and
 * LookupRequest. The app is pointed at it by the system property "mobilingua.server" set to
 * getBaseUrl().
 * <p>
 * All state is in memory, per instance. An account holds its password, its user settings, its
 * dictionaries and words, plans, test histories and purchases. A new account gets the settings it
 * registered with, one user dictionary in its two languages, and a copy of each dictionary of the
 * catalog (catalog.json: folders and system dictionaries with their words). A copy that is not
 * Purchased serves only its first TrialWordsCount words; once a PUT marks it Purchased, the rest
 * are stamped anew, so the next words sync brings them. FullVersion is true only when a recorded
 * purchase is for the product "full_version".
 * <p>
 * Words carry a TimeStamp from one counter of the server that grows with every change (add, edit,
 * delete); /api/Dictionary/{id}/{version}/{withDeleted} gives the words stamped after version, so
 * the largest TimeStamp a client has seen is its next version. A deleted word stays as a Deleted
 * row with a new stamp.
 * <p>
 * The session cookie is read leniently: every Cookie header, split at ';' and ',', and the first
 * "MobiLinguaSession=..." naming a live session wins (the app echoes whole Set-Cookie strings with
 * their attributes, and the JVM's CookieManager may send its own header too).
 */
public class BackendServer
{
    private static final String SESSION_COOKIE = "MobiLinguaSession";
    private static final String FULL_VERSION_PRODUCT = "full_version";

    // user settings of a new account, as the app's own defaults
    private static final long DEFAULT_LANGUAGE_LEVEL = 1;
    private static final long DEFAULT_VOCABULARY_LEVEL = 0;
    private static final long DEFAULT_VOCABULARY_THRESHOLD = 2500;
    private static final long DEFAULT_TEST_INTERVAL = 7;
    /** every level: None + Beginner + Intermediate + Advanced + Proficient */
    private static final long ALL_LEVELS = 15;

    private final HttpServer server;
    private final ExecutorService executor;
    private final Map<String, Object> catalog;
    private final Lookup lookup;

    // state, guarded by this
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Account> externalLogins = new HashMap<>();
    private final Map<String, Account> sessions = new HashMap<>();
    private long timeStamp;

    /** One account and its data; entities are kept as the JSON objects the API serves. */
    private static class Account
    {
        String email;
        String password;
        final Map<String, Object> user = new LinkedHashMap<>();
        final Map<String, Map<String, Object>> dictionaries = new LinkedHashMap<>();
        final Map<String, Map<String, Object>> words = new LinkedHashMap<>();
        final Map<String, Map<String, Object>> plans = new LinkedHashMap<>();
        final Map<String, Map<String, Object>> histories = new LinkedHashMap<>();
        final Map<String, Map<String, Object>> purchases = new LinkedHashMap<>();
        /** catalog words past the trial part, served only while their dictionary is Purchased */
        final Set<String> lockedWords = new HashSet<>();
    }

    /** An HTTP answer. */
    private static class Reply
    {
        final int status;
        final String body;
        final String contentType;
        String cookie;

        Reply(int status, String body, String contentType)
        {
            this.status = status;
            this.body = body;
            this.contentType = contentType;
        }

        static Reply status(int status)
        {
            return new Reply(status, null, null);
        }

        static Reply json(Object value)
        {
            return new Reply(200, Json.write(value), "application/json; charset=utf-8");
        }

        static Reply text(String text)
        {
            return new Reply(200, text, "text/plain; charset=utf-8");
        }
    }

    /** A request the data does not allow: answered with its status. */
    private static class Refusal extends RuntimeException
    {
        private static final long serialVersionUID = 1L;

        final int status;

        Refusal(int status, String message)
        {
            super(message);
            this.status = status;
        }
    }

    private BackendServer(int port) throws IOException
    {
        catalog = Json.parseObject(resource("catalog.json"));
        lookup = new Lookup(Json.parseObject(resource("lookup.json")));

        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        executor = Executors.newCachedThreadPool(new ThreadFactory()
        {
            @Override
            public Thread newThread(Runnable r)
            {
                Thread thread = new Thread(r, "BackendServer");
                thread.setDaemon(true);
                return thread;
            }
        });
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler()
        {
            @Override
            public void handle(HttpExchange exchange) throws IOException
            {
                BackendServer.this.handle(exchange);
            }
        });
    }

    /**
     * Starts a server on 127.0.0.1.
     *
     * @param port the port, or 0 for a free one
     */
    public static BackendServer start(int port) throws IOException
    {
        BackendServer backend = new BackendServer(port);
        backend.server.start();
        return backend;
    }

    public int getPort()
    {
        return server.getAddress().getPort();
    }

    /** "http://127.0.0.1:PORT", the value for the system property mobilingua.server */
    public String getBaseUrl()
    {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop()
    {
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * Starts the server on the port given as the argument (0 or none: a free one) and prints its
     * base URL.
     */
    public static void main(String[] args) throws IOException
    {
        BackendServer backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(backend.getBaseUrl());
    }

    // ---------------------------------------------------------------------------------------------
    // For tests: what APIRegister and APIExternalRegister do, and a call as a signed-in account
    // ---------------------------------------------------------------------------------------------

    /**
     * Registers an account as APIRegister does.
     *
     * @return false when the email is taken
     */
    public synchronized boolean register(String email, String password, String nativeLanguage, String learningLanguage)
    {
        if (findAccount(email) != null)
            return false;
        createAccount(email, password, nativeLanguage, learningLanguage);
        return true;
    }

    /**
     * Registers an account as APIExternalRegister does: the provider's token then signs it in
     * through APIExternalLogin.
     *
     * @return the account's password, or null when the email or the token is taken
     */
    public synchronized String registerExternal(String provider, String token, String email, String nativeLanguage, String learningLanguage)
    {
        String key = externalKey(provider, token);
        if (findAccount(email) != null || externalLogins.containsKey(key))
            return null;
        Account account = createAccount(email, UUID.randomUUID().toString().replace("-", ""), nativeLanguage, learningLanguage);
        externalLogins.put(key, account);
        return account.password;
    }

    /**
     * Runs an /api request as the account with this email, as if it were signed in.
     *
     * @param path for example "/api/Dictionary"
     * @param body the JSON body, or null
     * @return the reply's body ("" when it has none)
     * @throws IllegalStateException when the answer is not 2xx
     */
    public synchronized String call(String email, String method, String path, String body)
    {
        Account account = findAccount(email);
        if (account == null)
            throw new IllegalStateException("no account " + email);
        Reply reply;
        try
        {
            reply = api(account, method, segments(path), body == null ? "" : body);
        }
        catch (Refusal refusal)
        {
            reply = new Reply(refusal.status, refusal.getMessage(), null);
        }
        catch (RuntimeException ex)
        {
            reply = new Reply(400, String.valueOf(ex.getMessage()), null);
        }
        if (reply.status / 100 != 2)
            throw new IllegalStateException(method + " " + path + ": " + reply.status + " " + reply.body);
        return reply.body == null ? "" : reply.body;
    }

    // ---------------------------------------------------------------------------------------------
    // HTTP
    // ---------------------------------------------------------------------------------------------

    private void handle(HttpExchange exchange) throws IOException
    {
        Reply reply;
        try
        {
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            synchronized (this)
            {
                reply = route(exchange.getRequestMethod().toUpperCase(Locale.ROOT),
                        segments(exchange.getRequestURI().getPath()), body, exchange.getRequestHeaders());
            }
        }
        catch (Refusal refusal)
        {
            reply = new Reply(refusal.status, refusal.getMessage(), "text/plain; charset=utf-8");
        }
        catch (RuntimeException ex)
        {
            // malformed JSON, a missing field, a bad UUID or number
            reply = new Reply(400, String.valueOf(ex.getMessage()), "text/plain; charset=utf-8");
        }

        try
        {
            if (reply.cookie != null)
                exchange.getResponseHeaders().add("Set-Cookie", reply.cookie);
            if (reply.contentType != null)
                exchange.getResponseHeaders().set("Content-Type", reply.contentType);
            byte[] bytes = reply.body == null ? new byte[0] : reply.body.getBytes(StandardCharsets.UTF_8);
            // -1: no body at all (204 must have none)
            exchange.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0)
            {
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        }
        finally
        {
            exchange.close();
        }
    }

    private Reply route(String method, List<String> path, String body, Headers headers)
    {
        if (path.size() == 3 && path.get(0).equals("en") && path.get(1).equals("account"))
        {
            requireMethod(method, "POST");
            Map<String, String> form = form(body);
            switch (path.get(2))
            {
                case "apiregister":
                    return apiRegister(form);
                case "apilogin":
                    return apiLogin(form);
                case "apiexternalregister":
                    return apiExternalRegister(form);
                case "apiexternallogin":
                    return apiExternalLogin(form);
            }
        }
        else if (path.size() == 3 && path.get(0).equals("en") && path.get(1).equals("lookup"))
        {
            session(headers);
            switch (path.get(2))
            {
                case "langs":
                    requireMethod(method, "GET");
                    return Reply.json(lookup.langs());
                case "list":
                case "get":
                    // the app writes a JSON body on a GET, which the JVM's HttpURLConnection sends
                    // as a POST
                    requireMethod(method, "GET", "POST");
                    Map<String, Object> query = Json.parseObject(body);
                    String text = string(query, "Text", true);
                    String from = string(query, "From", true);
                    String to = string(query, "To", true);
                    return Reply.json(path.get(2).equals("list") ? lookup.list(text, from, to) : lookup.get(text, from, to));
            }
        }
        else if (path.size() >= 2 && path.get(0).equals("api"))
            return api(session(headers), method, path, body);

        throw new Refusal(404, "no such resource");
    }

    private static List<String> segments(String path)
    {
        List<String> result = new ArrayList<>();
        for (String segment : path.split("/"))
        {
            if (!segment.isEmpty())
                result.add(segment.toLowerCase(Locale.ROOT));
        }
        return result;
    }

    private static void requireMethod(String method, String... allowed)
    {
        for (String m : allowed)
        {
            if (m.equals(method))
                return;
        }
        throw new Refusal(405, "method not allowed");
    }

    private static byte[] readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0)
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static Map<String, String> form(String body)
    {
        Map<String, String> result = new HashMap<>();
        try
        {
            for (String pair : body.split("&"))
            {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    result.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        catch (UnsupportedEncodingException ex)
        {
            throw new IllegalStateException(ex);
        }
        return result;
    }

    /**
     * The account of the request's session cookie; 401 without one.
     */
    private Account session(Headers headers)
    {
        List<String> values = headers.get("Cookie");
        if (values != null)
        {
            for (String value : values)
            {
                for (String part : value.split("[;,]"))
                {
                    int eq = part.indexOf('=');
                    if (eq < 0 || !part.substring(0, eq).trim().equalsIgnoreCase(SESSION_COOKIE))
                        continue;
                    String token = part.substring(eq + 1).trim();
                    if (token.length() >= 2 && token.startsWith("\"") && token.endsWith("\""))
                        token = token.substring(1, token.length() - 1);
                    Account account = sessions.get(token);
                    if (account != null)
                        return account;
                }
            }
        }
        throw new Refusal(401, "not signed in");
    }

    private Reply newSession(Reply reply, Account account)
    {
        String token = UUID.randomUUID().toString();
        sessions.put(token, account);
        reply.cookie = SESSION_COOKIE + "=" + token + "; Path=/";
        return reply;
    }

    // ---------------------------------------------------------------------------------------------
    // Accounts
    // ---------------------------------------------------------------------------------------------

    private Reply apiRegister(Map<String, String> form)
    {
        String email = required(form, "Email");
        String password = required(form, "Password");
        String nativeLanguage = required(form, "NativeLanguage");
        String learningLanguage = required(form, "TranslateLanguage");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
            throw new Refusal(400, "malformed email");
        if (password.length() < 6 || !password.equals(form.get("ConfirmPassword")))
            throw new Refusal(400, "the password is under 6 characters or does not match its confirmation");
        if (!register(email, password, nativeLanguage, learningLanguage))
            throw new Refusal(409, "the email is registered");
        return Reply.status(200);
    }

    private Reply apiLogin(Map<String, String> form)
    {
        Account account = findAccount(form.get("Email"));
        if (account == null || !account.password.equals(form.get("Password")))
            throw new Refusal(401, "wrong email or password");
        return newSession(Reply.status(200), account);
    }

    private Reply apiExternalRegister(Map<String, String> form)
    {
        String password = registerExternal(required(form, "Provider"), required(form, "Token"), required(form, "Email"),
                required(form, "NativeLanguage"), required(form, "TranslateLanguage"));
        if (password == null)
            throw new Refusal(409, "the email or the sign-in is registered");
        return Reply.text(password);
    }

    private Reply apiExternalLogin(Map<String, String> form)
    {
        Account account = externalLogins.get(externalKey(required(form, "Provider"), required(form, "Token")));
        if (account == null)
            throw new Refusal(401, "unknown sign-in");
        return newSession(Reply.text(account.password), account);
    }

    /**
     * A provider's token names its user in its JWT-like payload ("sub"); the provider would vouch
     * for it. A token that carries none stands for itself.
     */
    private static String externalKey(String provider, String token)
    {
        String[] parts = token.split("\\.");
        try {
            Object payload = Json.parse(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
            Object subject = ((Map<?, ?>) payload).get("sub");
            if (subject != null)
                return provider + " " + subject;
        } catch (RuntimeException e) {
            // not a JWT-like token
        }
        return provider + " " + token;
    }

    private static String required(Map<String, String> form, String name)
    {
        String value = form.get(name);
        if (value == null || value.trim().isEmpty())
            throw new Refusal(400, name + " is required");
        return value;
    }

    private Account findAccount(String email)
    {
        return email == null ? null : accounts.get(email.trim().toLowerCase(Locale.ROOT));
    }

    @SuppressWarnings("unchecked")
    private Account createAccount(String email, String password, String nativeLanguage, String learningLanguage)
    {
        long now = new Date().getTime();
        Account account = new Account();
        account.email = email.trim();
        account.password = password;
        account.user.put("NativeLanguage", nativeLanguage);
        account.user.put("LearningLanguage", learningLanguage);
        account.user.put("LanguageLevel", DEFAULT_LANGUAGE_LEVEL);
        account.user.put("VocabularyLevel", DEFAULT_VOCABULARY_LEVEL);
        account.user.put("VocabularyThreshold", DEFAULT_VOCABULARY_THRESHOLD);
        account.user.put("VocabularyTestInterval", DEFAULT_TEST_INTERVAL);
        account.user.put("VocabularyTestDate", 0L);

        // the user dictionary, in the two languages registered
        Map<String, Object> userDictionary = (Map<String, Object>) catalog.get("UserDictionary");
        String userDictionaryId = newId();
        account.dictionaries.put(userDictionaryId, dictionary(userDictionaryId, (String) userDictionary.get("Name"),
                true, 1, 0, (String) userDictionary.get("Description"), nativeLanguage, learningLanguage, false,
                null, null, ALL_LEVELS));

        // a copy of each catalog dictionary; the first one in the account's languages is active
        boolean activeCopy = false;
        for (Object item : (List<Object>) catalog.get("Dictionaries"))
        {
            Map<String, Object> system = (Map<String, Object>) item;
            List<Object> systemWords = (List<Object>) system.get("Words");
            boolean active = !activeCopy && nativeLanguage.equals(system.get("NativeLanguage"))
                    && learningLanguage.equals(system.get("TranslateLanguage"));
            activeCopy |= active;
            String copyId = newId();
            account.dictionaries.put(copyId, dictionary(copyId, (String) system.get("Name"), active,
                    (Long) system.get("Version"), systemWords.size(), (String) system.get("Description"),
                    (String) system.get("NativeLanguage"), (String) system.get("TranslateLanguage"), false,
                    system.get("FolderId"), system.get("Id"), (Long) system.get("LanguageLevels")));

            long trial = (Long) system.get("TrialWordsCount");
            for (int i = 0; i < systemWords.size(); i++)
            {
                Map<String, Object> word = catalogWord((Map<String, Object>) systemWords.get(i), copyId, now);
                account.words.put((String) word.get("Id"), word);
                if (i >= trial)
                    account.lockedWords.add((String) word.get("Id"));
            }
        }

        accounts.put(account.email.toLowerCase(Locale.ROOT), account);
        return account;
    }

    private static Map<String, Object> dictionary(String id, String name, boolean active, long version, long wordsCount,
            String description, String nativeLanguage, String translateLanguage, boolean purchased, Object folderId,
            Object systemDictionaryId, long languageLevels)
    {
        Map<String, Object> dictionary = new LinkedHashMap<>();
        dictionary.put("Id", id);
        dictionary.put("Name", name);
        dictionary.put("Active", active);
        dictionary.put("Version", version);
        dictionary.put("WordsCount", wordsCount);
        dictionary.put("Description", description == null ? "" : description);
        dictionary.put("NativeLanguage", nativeLanguage);
        dictionary.put("TranslateLanguage", translateLanguage);
        dictionary.put("Purchased", purchased);
        dictionary.put("FolderId", folderId);
        dictionary.put("SystemDictionaryId", systemDictionaryId);
        dictionary.put("LanguageLevels", languageLevels);
        return dictionary;
    }

    /**
     * A new word of a catalog copy: the native side asks Name and answers Translation, the
     * translate side the other way round, both with the key word (Translation unless given).
     */
    private Map<String, Object> catalogWord(Map<String, Object> item, String dictionaryId, long now)
    {
        String name = (String) item.get("Name");
        String translation = (String) item.get("Translation");
        String keyWord = item.get("KeyWord") != null ? (String) item.get("KeyWord") : translation;

        Map<String, Object> word = new LinkedHashMap<>();
        word.put("Id", newId());
        word.put("Flags", item.get("Flags") != null ? item.get("Flags") : 0L);
        word.put("Transcription", item.get("Transcription"));
        word.put("Sound", null);
        word.put("Example", item.get("Example"));
        word.put("TranslateExample", item.get("TranslateExample"));
        word.put("DictionaryId", dictionaryId);
        word.put("AddDate", now);
        word.put("LearnDate", now);
        word.put("LanguageLevel", item.get("LanguageLevel"));
        word.put("CopyNative", true);
        word.put("Native", wordData(name, translation, keyWord, now));
        word.put("Translate", wordData(translation, name, keyWord, now));
        word.put("Deleted", false);
        word.put("TimeStamp", ++timeStamp);
        return word;
    }

    private static Map<String, Object> wordData(String name, String translation, String keyWord, long now)
    {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("Id", newId());
        data.put("Name", name);
        data.put("Translation", translation);
        data.put("KeyWord", keyWord);
        data.put("Marked", 0L);
        data.put("TestDate", now);
        data.put("Incorrect", 0L);
        data.put("Retention", 0L);
        data.put("RetentionMax", 0L);
        return data;
    }

    private static String newId()
    {
        return UUID.randomUUID().toString();
    }

    private static String resource(String name) throws IOException
    {
        InputStream in = BackendServer.class.getResourceAsStream("/backend/" + name);
        if (in == null)
            throw new IOException("missing resource /backend/" + name);
        try
        {
            return new String(readAll(in), StandardCharsets.UTF_8);
        }
        finally
        {
            in.close();
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Sync API
    // ---------------------------------------------------------------------------------------------

    private Reply api(Account account, String method, List<String> path, String body)
    {
        String resource = path.get(1);
        int size = path.size();
        switch (resource)
        {
            case "user":
                if (size == 2 && method.equals("GET"))
                {
                    Map<String, Object> user = new LinkedHashMap<>();
                    user.put("FullVersion", isFullVersion(account));
                    user.putAll(account.user);
                    return Reply.json(user);
                }
                if (size == 2 && method.equals("POST"))
                {
                    Map<String, Object> in = Json.parseObject(body);
                    Map<String, Object> user = new LinkedHashMap<>();
                    copy(in, user, "NativeLanguage", 's', true);
                    copy(in, user, "LearningLanguage", 's', true);
                    copy(in, user, "LanguageLevel", 'n', true);
                    copy(in, user, "VocabularyLevel", 'n', true);
                    copy(in, user, "VocabularyThreshold", 'n', true);
                    copy(in, user, "VocabularyTestInterval", 'n', true);
                    copy(in, user, "VocabularyTestDate", 'n', true);
                    account.user.putAll(user);
                    return Reply.status(204);
                }
                break;

            case "dictionaryfolder":
                if (size == 2 && method.equals("GET"))
                    return Reply.json(catalog.get("Folders"));
                break;

            case "dictionary":
                if (size == 2 && method.equals("GET"))
                    return Reply.json(new ArrayList<Object>(account.dictionaries.values()));
                if (size == 2 && method.equals("POST"))
                {
                    Map<String, Object> dictionary = dictionaryFrom(Json.parseObject(body));
                    account.dictionaries.put((String) dictionary.get("Id"), dictionary);
                    return Reply.status(201);
                }
                if (size == 3 && method.equals("PUT"))
                    return putDictionary(account, id(path.get(2)), Json.parseObject(body));
                if (size == 3 && method.equals("DELETE"))
                    return deleteDictionary(account, id(path.get(2)));
                if (size == 5 && method.equals("GET"))
                    return changedWords(account, id(path.get(2)), Long.parseLong(path.get(3)), Boolean.parseBoolean(path.get(4)));
                break;

            case "words":
                if (size == 2 && method.equals("POST"))
                {
                    List<Map<String, Object>> words = new ArrayList<>();
                    for (Object item : (List<?>) Json.parse(body))
                        words.add(wordFrom(asObject(item)));
                    for (Map<String, Object> word : words)
                    {
                        word.put("Deleted", false);
                        word.put("TimeStamp", ++timeStamp);
                        account.words.put((String) word.get("Id"), word);
                    }
                    return Reply.status(200);
                }
                break;

            case "word":
                if (size == 3 && method.equals("DELETE"))
                {
                    Map<String, Object> word = account.words.get(id(path.get(2)));
                    if (word == null)
                        throw new Refusal(404, "no such word");
                    word.put("Deleted", true);
                    word.put("TimeStamp", ++timeStamp);
                    return Reply.status(200);
                }
                break;

            case "plan":
                if (size == 2 && method.equals("GET"))
                    return Reply.json(new ArrayList<Object>(account.plans.values()));
                if (size == 2 && method.equals("POST"))
                {
                    Map<String, Object> plan = planFrom(Json.parseObject(body));
                    account.plans.put((String) plan.get("Id"), plan);
                    return Reply.status(201);
                }
                if (size == 3 && method.equals("PUT"))
                    return putPlan(account, id(path.get(2)), planFrom(Json.parseObject(body)));
                break;

            case "testhistory":
                if (size == 2 && method.equals("GET"))
                    return Reply.json(new ArrayList<Object>(account.histories.values()));
                if (size == 2 && method.equals("POST"))
                {
                    Map<String, Object> in = Json.parseObject(body);
                    Map<String, Object> history = new LinkedHashMap<>();
                    copy(in, history, "Id", 'u', true);
                    copy(in, history, "Date", 'n', true);
                    copy(in, history, "DictionaryId", 'u', true);
                    copy(in, history, "Correct", 'n', true);
                    copy(in, history, "Total", 'n', true);
                    copy(in, history, "Levels", 'n', true);
                    account.histories.put((String) history.get("Id"), history);
                    return Reply.status(201);
                }
                break;

            case "purchase":
                if (size == 2 && method.equals("GET"))
                    return Reply.json(new ArrayList<Object>(account.purchases.values()));
                if (size == 2 && method.equals("POST"))
                {
                    Map<String, Object> in = Json.parseObject(body);
                    Map<String, Object> purchase = new LinkedHashMap<>();
                    copy(in, purchase, "Id", 'u', true);
                    copy(in, purchase, "Data", 's', true);
                    copy(in, purchase, "Signature", 's', true);
                    account.purchases.put((String) purchase.get("Id"), purchase);
                    return Reply.status(201);
                }
                break;

            default:
                throw new Refusal(404, "no such resource");
        }
        throw new Refusal(405, "method not allowed here");
    }

    private Reply putDictionary(Account account, String id, Map<String, Object> in)
    {
        Map<String, Object> old = account.dictionaries.get(id);
        if (old == null)
            throw new Refusal(404, "no such dictionary");
        in.put("Id", id);
        Map<String, Object> dictionary = dictionaryFrom(in);
        account.dictionaries.put(id, dictionary);

        // bought: the words past the trial part are new to the client
        if (Boolean.TRUE.equals(dictionary.get("Purchased")) && !Boolean.TRUE.equals(old.get("Purchased")))
        {
            for (Map<String, Object> word : account.words.values())
            {
                if (id.equals(word.get("DictionaryId")) && account.lockedWords.contains(word.get("Id")))
                    word.put("TimeStamp", ++timeStamp);
            }
        }
        return Reply.status(204);
    }

    /** Removes the dictionary with its words. */
    private Reply deleteDictionary(Account account, String id)
    {
        if (account.dictionaries.remove(id) == null)
            throw new Refusal(404, "no such dictionary");
        List<String> wordIds = new ArrayList<>();
        for (Map<String, Object> word : account.words.values())
        {
            if (id.equals(word.get("DictionaryId")))
                wordIds.add((String) word.get("Id"));
        }
        for (String wordId : wordIds)
        {
            account.words.remove(wordId);
            account.lockedWords.remove(wordId);
        }
        return Reply.status(200);
    }

    /**
     * {"Words": [...]}: the dictionary's words stamped after the version, the Deleted ones only
     * when asked for, the locked ones only when the dictionary is Purchased.
     */
    private Reply changedWords(Account account, String id, long version, boolean withDeleted)
    {
        Map<String, Object> dictionary = account.dictionaries.get(id);
        if (dictionary == null)
            throw new Refusal(404, "no such dictionary");
        boolean purchased = Boolean.TRUE.equals(dictionary.get("Purchased"));
        List<Object> words = new ArrayList<>();
        for (Map<String, Object> word : account.words.values())
        {
            if (id.equals(word.get("DictionaryId")) && (Long) word.get("TimeStamp") > version
                    && (withDeleted || !Boolean.TRUE.equals(word.get("Deleted")))
                    && (purchased || !account.lockedWords.contains(word.get("Id"))))
                words.add(word);
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("Words", words);
        return Reply.json(result);
    }

    /** The plan of the path's id. */
    private Reply putPlan(Account account, String id, Map<String, Object> plan)
    {
        if (!account.plans.containsKey(id))
            throw new Refusal(404, "no such plan");
        plan.put("Id", id);
        account.plans.put(id, plan);
        return Reply.status(204);
    }

    private static boolean isFullVersion(Account account)
    {
        for (Map<String, Object> purchase : account.purchases.values())
        {
            try
            {
                Map<String, Object> data = Json.parseObject((String) purchase.get("Data"));
                Object state = data.get("purchaseState");
                if (FULL_VERSION_PRODUCT.equals(data.get("productId")) && (state == null || Long.valueOf(0).equals(state)))
                    return true;
            }
            catch (RuntimeException ex)
            {
                // data that is no purchase record counts for nothing
            }
        }
        return false;
    }

    // ---------------------------------------------------------------------------------------------
    // Entities from request bodies: the fields the app writes, checked as the app reads them back
    // ---------------------------------------------------------------------------------------------

    private static Map<String, Object> dictionaryFrom(Map<String, Object> in)
    {
        Map<String, Object> dictionary = new LinkedHashMap<>();
        copy(in, dictionary, "Id", 'u', true);
        copy(in, dictionary, "Name", 's', true);
        copy(in, dictionary, "Active", 'b', true);
        copy(in, dictionary, "Version", 'n', true);
        copy(in, dictionary, "WordsCount", 'n', true);
        copy(in, dictionary, "Description", 's', false);
        if (dictionary.get("Description") == null)
            dictionary.put("Description", "");
        copy(in, dictionary, "NativeLanguage", 's', true);
        copy(in, dictionary, "TranslateLanguage", 's', true);
        copy(in, dictionary, "Purchased", 'b', true);
        copy(in, dictionary, "FolderId", 'u', false);
        copy(in, dictionary, "SystemDictionaryId", 'u', false);
        copy(in, dictionary, "LanguageLevels", 'n', true);
        return dictionary;
    }

    private static Map<String, Object> wordFrom(Map<String, Object> in)
    {
        Map<String, Object> word = new LinkedHashMap<>();
        copy(in, word, "Id", 'u', true);
        copy(in, word, "Flags", 'n', true);
        copy(in, word, "Transcription", 's', false);
        copy(in, word, "Sound", 's', false);
        copy(in, word, "Example", 's', false);
        copy(in, word, "TranslateExample", 's', false);
        copy(in, word, "DictionaryId", 'u', true);
        copy(in, word, "AddDate", 'n', false);
        copy(in, word, "LearnDate", 'n', false);
        copy(in, word, "LanguageLevel", 'n', true);
        copy(in, word, "CopyNative", 'b', true);
        word.put("Native", wordDataFrom(asObject(in.get("Native"))));
        word.put("Translate", wordDataFrom(asObject(in.get("Translate"))));
        return word;
    }

    private static Map<String, Object> wordDataFrom(Map<String, Object> in)
    {
        Map<String, Object> data = new LinkedHashMap<>();
        copy(in, data, "Id", 'u', true);
        copy(in, data, "Name", 's', true);
        copy(in, data, "Translation", 's', true);
        copy(in, data, "KeyWord", 's', false);
        copy(in, data, "Marked", 'n', true);
        copy(in, data, "TestDate", 'n', true);
        copy(in, data, "Incorrect", 'n', true);
        copy(in, data, "Retention", 'n', true);
        copy(in, data, "RetentionMax", 'n', true);
        return data;
    }

    private static Map<String, Object> planFrom(Map<String, Object> in)
    {
        Map<String, Object> plan = new LinkedHashMap<>();
        copy(in, plan, "Id", 'u', true);
        copy(in, plan, "Date", 'n', true);
        copy(in, plan, "LearnWords", 'n', true);
        copy(in, plan, "AddWords", 'n', true);
        copy(in, plan, "ReviseWords", 'n', true);
        return plan;
    }

    /**
     * Copies a field checked by type: 'u' a UUID (kept in lower case), 's' a string, 'n' an
     * integer, 'b' a boolean. A field that is not required may be missing or null and is then
     * kept as null.
     */
    private static void copy(Map<String, Object> in, Map<String, Object> out, String name, char type, boolean required)
    {
        Object value = in.get(name);
        if (value == null)
        {
            if (required)
                throw new Refusal(400, name + " is required");
            out.put(name, null);
            return;
        }
        switch (type)
        {
            case 'u':
                value = id(String.valueOf(value));
                break;
            case 's':
                if (!(value instanceof String))
                    throw new Refusal(400, name + " must be a string");
                break;
            case 'n':
                if (!(value instanceof Long))
                    throw new Refusal(400, name + " must be an integer");
                break;
            case 'b':
                if (!(value instanceof Boolean))
                    throw new Refusal(400, name + " must be true or false");
                break;
        }
        out.put(name, value);
    }

    private static String string(Map<String, Object> in, String name, boolean required)
    {
        Map<String, Object> out = new HashMap<>();
        copy(in, out, name, 's', required);
        return (String) out.get(name);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asObject(Object value)
    {
        if (!(value instanceof Map))
            throw new Refusal(400, "JSON object expected");
        return (Map<String, Object>) value;
    }

    private static String id(String text)
    {
        try
        {
            return UUID.fromString(text).toString();
        }
        catch (IllegalArgumentException ex)
        {
            throw new Refusal(400, "not a UUID: " + text);
        }
    }
}
