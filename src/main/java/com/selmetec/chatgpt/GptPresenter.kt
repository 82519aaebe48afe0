/*
 * Runs a chat screen about a finished chess game, kept in Firebase Realtime Database under
 * textualanalysis/<challengeId>/<playerId> and mirrored into the in-memory messages list that the
 * view draws. sendQuery turns the game's PGN into a move string and fills a prompt template chosen
 * by question key. It then posts that prompt to a chat completions endpoint on an IO coroutine and
 * pushes the parsed reply into the database, where the child listener adds it to the list.
 * loadPrompts fills keys, prompts, userQuestions and followUps by matching index, and loadApiKey
 * supplies the bearer key, so both are needed before queries. answerYes and answerNo store
 * likedislike on the last message and forward it to AnalysisService.
 */
package com.selmetec.chatgpt

import android.content.Context
import android.text.TextUtils
import android.util.Log
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.gson.JsonParser
import com.dorvinex.chessapp.helper.ApiKeyProvider
import com.dorvinex.chessapp.pojo.GameOverPojo
import com.dorvinex.chessapp.util.AppUtils
import com.dorvinex.common.controller.PgnParser
import com.selmetec.chatgpt.ui.ChatGptQuestionFragments
import com.selmetec.util.AnalysisService
import com.squareoffnow.selmetec.model.AuthRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

class GptPresenter(
    val view: GptView,
    private val context: Context,
    private val gameOver: GameOverPojo?,
    private val playerId: String
) {

   /**
    * Registered by startListening and detached by clearMessages inside its own first onDataChange,
    * so the whole-tree read runs once per startListening.
    */
   private  var valueListener: ValueEventListener? = null
   private var databaseReference: DatabaseReference? = null
   private var childListener: ChildEventListener? = null
    /**
     * Flipped by clearMessages on each call that sees a non-empty list, so deletion of a trailing
     * non-type-1 message happens only on alternate calls.
     */
    private var canDeleteLast: Boolean=true
     /**
      * Kept in database child order; answerYes, answerNo and onChildChanged all read its last
      * element, so it must be non-empty when they run.
      */
     val messages: MutableList<ChatGptMessage> = ArrayList()
    private val prompts: MutableList<String> = ArrayList()
     /**
      * Starts as every key plus the move-by-move entry and shrinks as getFollowUpQuestions removes
      * asked questions; that method hands out this same mutable list rather than a snapshot.
      */
     val followUps: MutableList<String> = ArrayList()
    /**
     * Index-aligned with prompts and userQuestions, but holds one extra trailing entry added by
     * loadPrompts; buildPrompt only scans the first prompts.size keys.
     */
    val keys: MutableList<String> = ArrayList()
    private val userQuestions: MutableList<String> = ArrayList()
    private var lastRequest: String? = null
    private var lastQuestion: String? = null
    private var apiKey: String? = null




    /**
     * Substring test over every stored id, O(n) per call; returns false as soon as s contains any
     * existing message id.
     */
    private fun isNewMessageId(s: String): Boolean {
        for (message in messages) {
            if (s.contains(message.id)) {
                return false
            }
        }
        return true
    }

    /**
     * Writes only the likedislike value under the message's id; a null message writes nothing, and
     * a null challengeId throws at the !!.
     */
    private fun saveMessage(message: ChatGptMessage?) {

        val ref = FirebaseDatabase.getInstance()
            .getReference()
        if (message != null) {
            ref.child("textualanalysis")
                .child(gameOver?.challengeId!!)
                .child(playerId)
                .child(message.id)
                .child(likeDislikePath)
                .setValue(message.likedislike)
        }
    }

    /**
     * Runs after the first full snapshot. Example: with [answer type 1, question type 2] and
     * canDeleteLast true, the question is deleted locally and in the database, and the flag
     * becomes false. On an empty list the flag is set back to true.
     */
    private fun clearMessages() {
        if (valueListener != null && databaseReference != null) {
            databaseReference?.removeEventListener(valueListener!!)
        }

        // A false flag also lands in the else branch, which only resets it, so nothing is deleted
        // on that call.
        if (messages.size > 0 && canDeleteLast) {
            val lastMessage = messages[messages.size - 1]
            if (lastMessage.type != 1) {
                messages.removeAt(messages.size - 1)
                FirebaseDatabase.getInstance()
                    .getReference()
                    .child("textualanalysis")
                    .child(gameOver?.challengeId!!)
                    .child(playerId)
                    .child(lastMessage.id)
                    .removeValue()
            }
            canDeleteLast = false
        } else {
            canDeleteLast = true
        }
        // Emptied so the child listener can rebuild the list; Firebase calls onChildAdded once for
        // each existing child when a ChildEventListener is attached.
        messages.clear()
    }

    /**
     * Every template whose key equals question is formatted and the last match wins; with no match
     * the literal "No quetion" is returned. Templates with two or more words starting with "%s"
     * get colour and moves, others get only the moves.
     */
    private fun buildPrompt(moves: String, question: String): String {
        val size = prompts.size
        var prompt = "No quetion"
        for (i in 0 until size) {
            val key = keys[i]
            val promptTemplate = prompts[i]
            if (key == question) {
                val placeholderCount = countPlaceholders(promptTemplate)
                if (placeholderCount > 1) {
                    prompt = formatPrompt(moves, promptTemplate)
                } else {
                    // A template with no placeholder comes back unchanged, since String.format
                    // ignores the unused moves argument.
                    prompt = String.format(promptTemplate, moves)
                }
            }
        }
        // Only line feeds are stripped, from the template and the move text alike; carriage
        // returns stay.
        return prompt.replace("\n".toRegex(), "")
    }

    private fun formatPrompt(moves: String, prompt: String): String {
        // A null gameOver or a null or false isUserWhite yields "Black"; the colour fills the
        // first placeholder, so two-slot templates must put colour before moves.
        val color = if (gameOver?.isUserWhite==true) "White" else "Black"
        return String.format(prompt, color, moves)
    }

    private fun sendAnswerToApi(message: ChatGptMessage) {
        val gameId = gameOver?.challengeId
        var status = message.likedislike
        // likedislike 2 means "no" and is sent as 0, while 1 ("yes") passes through unchanged.
        if (status == 2) {
            status = 0
        }
        val question = lastQuestion
        val reqSent = lastRequest
        // lastRequest is set only by sendQuery and lastQuestion only when getFollowUpQuestions ran
        // with a non-empty followUps, so feedback is skipped until both exist.
        if (gameId != null && reqSent != null && question != null) {
            sendToApi(playerId, gameId, question, reqSent, message.message, status)
        }
    }

    /**
     * The question is not added to messages here; it appears once the database echoes it back
     * through onChildAdded. It is stored with an empty quetion, so a later reload calls
     * getFollowUpQuestions with "".
     */
    fun askCustomQuestion(question: String) {
        val newMessage = ChatGptMessage(
            "", getUserQuestion(question), 2, emptyList(), 0
        )

        // Clear follow-up questions for all existing messages
        for (i in messages.indices) {
            // Only the local copies lose their follow-ups; nothing here is written back to the
            // database.
            messages[i].followUps = emptyList()
        }

        pushMessage(newMessage, "")
    }


    fun listenForResponses() {
        // startListening calls this twice when the game has no messages yet: the listener added
        // before goes, so stopListening detaches the only one and a closed screen hears nothing.
        childListener?.let { databaseReference?.removeEventListener(it) }
        childListener = databaseReference?.addChildEventListener(object : ChildEventListener{
            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                if (dataSnapshot.getValue() != null) {
                    val messageToPush : GptMessageToPush? = dataSnapshot.getValue(GptMessageToPush::class.java) as GptMessageToPush?
                    val lastMessage = messages[messages.size - 1]
                    if (lastMessage.likedislike == 3 && messageToPush != null) {
                        messages.removeAt(messages.size - 1)
                        messages.add(lastMessage)
                        view.showMessages(messages)
                    }
                }
            }

            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                if (dataSnapshot.exists()) {
                    val messageToPush: GptMessageToPush? = dataSnapshot.getValue(GptMessageToPush::class.java) as GptMessageToPush?
                    if (messageToPush != null && isNewMessageId(dataSnapshot.getKey()!!)) {
                        val followUpQuestions: List<String> =
                            getFollowUpQuestions(messageToPush.quetion)
                        val newMessage = ChatGptMessage(
                            dataSnapshot.getKey()!!,
                            messageToPush.message, messageToPush.type, followUpQuestions,
                            messageToPush.likedislike
                        )
                        messages.add(newMessage)
                    }
                }
                // Called even for missing or duplicate children, so every add event redraws the
                // whole list.
                view.showMessages(messages)
            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {
            }

            override fun onCancelled(databaseError: DatabaseError) {

            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
            }
        })
    }


    /**
     * Example: followUps [a, b, c] and question "b" leaves [a, c], sets lastQuestion to "b", and
     * returns that same list. An empty followUps returns an empty list and leaves lastQuestion
     * unchanged.
     */
    fun getFollowUpQuestions(question: String): List<String>{
        if (followUps.size > 0) {
            followUps.remove(question)
            lastQuestion = question
            return followUps
        }
        return emptyList()
    }

    /**
     * Blocking network call, so it runs on an IO dispatcher; Android throws
     * NetworkOnMainThreadException on the main thread. Returns the raw response body, or null when
     * an IOException occurs.
     */
    fun callOpenAi(query: String): String? {
        val apiKey: String? = apiKey

        // "chat/completions" is appended directly, so the configured base URL must end with a
        // slash.
        val apiUrl = ApiKeyProvider.getString("openai.url", "https://api.openai.com/v1/") + "chat/completions"
        Log.d("GptPresenter", " call api = $apiUrl")
        try {
            val url = URL(apiUrl)
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            // apiKey comes from loadApiKey, which must have run for the header to carry a key.
            connection.setRequestProperty("Authorization", "Bearer $apiKey")
            connection.setRequestProperty("Content-Type", "application/json")

            // The query is quoted and escaped so that it stays a single JSON string value
            val content = ("{\"model\": \"gpt-4\", \"messages\": [{\"role\": \"user\", \"content\": "
                    + JSONObject.quote(query) + "}]}")
            Log.d("GptPresenter", " body = $content")

            // Must be set before outputStream is requested, because HttpURLConnection then sends
            // the body.
            connection.doOutput = true
            val out = OutputStreamWriter(connection.outputStream)
            out.write(content)
            out.flush()
            out.close()

            // Reading inputStream waits for the response; for HttpURLConnection an error status
            // makes this throw IOException, which ends in the null return.
            val `in` = BufferedReader(InputStreamReader(connection.inputStream))
            var inputLine: String?
            val response = StringBuffer()

            // readLine drops line breaks, which leaves the JSON body valid for parseResponse.
            while ((`in`.readLine().also { inputLine = it }) != null) {
                response.append(inputLine)
            }
            `in`.close()
            Log.d("GptPresenter", " responce = $response")

            return response.toString()
        } catch (e: IOException) {
            Log.d("GptPresenter", " exception = " + e.message)
        }

        return null
    }

    /**
     * Requires gameOver and its challengeId to be non-null; the !! throws otherwise.
     */
    fun startListening() {
        databaseReference = FirebaseDatabase.getInstance()
            .getReference()
            .child("textualanalysis")
            .child(gameOver?.challengeId!!)
            .child(playerId)
        valueListener = databaseReference?.addValueEventListener(object : ValueEventListener{
            override fun onDataChange(snapshot: DataSnapshot) {
                if (snapshot.getValue() == null) {
                    view.showMessages(messages)
                    listenForResponses()
                } else {
                    // Clear the messages list
                    messages.clear()
                    // Loop through the children and add each message to the messages list
                    for (childSnapshot in snapshot.getChildren()) {
                        if (childSnapshot.exists()) {
                            val messageToPush: GptMessageToPush? = childSnapshot.getValue(GptMessageToPush::class.java) as GptMessageToPush?
                            if (messageToPush != null) {
                                val followUpQuestions: List<String> =
                                    getFollowUpQuestions(messageToPush.quetion)
                                val newMessage = ChatGptMessage(
                                    childSnapshot.getKey()!!,
                                    messageToPush.message, messageToPush.type,
                                    followUpQuestions,
                                    messageToPush.likedislike
                                )
                                messages.add(newMessage)
                            }
                        }
                    }
                }
                clearMessages()
                listenForResponses()
            }

            override fun onCancelled(databaseError: DatabaseError) {
            }
        })
    }

    /**
     * Only the child listener is detached here; the value listener was already removed by
     * clearMessages.
     */
    fun stopListening() {
        messages.clear()
        if (databaseReference != null && childListener != null && databaseReference != null) {
            databaseReference?.removeEventListener(childListener!!)
        }
    }

    /**
     * Pushes a type 1 prompt offering the remaining follow-ups, and nothing once all have been
     * asked.
     */
    fun showFollowUps() {
        val followUpQuetions: MutableList<String> =
            followUps
        if (!followUpQuetions.isEmpty()) {
            val followUpMessage = ChatGptMessage(
                "",
                "What more do you want to know?", 1, followUpQuetions, 0
            )
            pushMessage(followUpMessage, "")
        }
    }

    /**
     * Marks the last message 2, may push a follow-up prompt, then stores the mark and forwards it
     * as 0 through sendAnswerToApi; messages must be non-empty.
     */
    fun answerNo() {
        val lastMessage = messages[messages.size - 1]
        lastMessage.likedislike = 2
        val followUpQuetions: MutableList<String> =
            followUps
        if (!followUpQuetions.isEmpty()) {
            val followUpMessage = ChatGptMessage(
                "",
                "What more do you want to know?", 1, followUpQuetions,
                ChatGptQuestionFragments.getLikeDislike()
            )
            pushMessage(followUpMessage, "")
        }
        saveMessage(lastMessage)
        sendAnswerToApi(lastMessage)
        view.onFeedback("no", lastQuestion)
    }

    /**
     * Same flow as answerNo, but stores 1, which is forwarded unchanged.
     */
    fun answerYes() {
        val lastMessage = messages[messages.size - 1]
        lastMessage.likedislike = 1
        val followUpQuetions: MutableList<String> =
            followUps
        if (!followUpQuetions.isEmpty()) {
            val followUpMessage = ChatGptMessage(
                "",
                "What more do you want to know?", 1, followUpQuetions,
                ChatGptQuestionFragments.getLikeDislike()
            )
            pushMessage(followUpMessage, "")
        }
        saveMessage(lastMessage)
        sendAnswerToApi(lastMessage)
        view.onFeedback("yes", lastQuestion)
    }

    /**
     * The message's own id is not saved in the body; it becomes the database key and is read back
     * from the snapshot key.
     */
    fun pushMessage(newMessage: ChatGptMessage, quetion: String) {
        val messageToPush = GptMessageToPush(
            newMessage.message, newMessage.type, quetion, newMessage.likedislike
        )
        val database =
            FirebaseDatabase.getInstance()

        val ref = database.getReference()
        // push() without a value only creates a client-side, time-ordered key and writes nothing,
        // so children sort in creation order wherever the key is then used.
        val key = ref.child(gameOver?.challengeId!!).child(playerId).push().getKey()
        if (key != null) {
            ref
                .child("textualanalysis")
                .child(gameOver.challengeId!!)
                .child(playerId)
                .child(key).setValue(messageToPush as Any)
        }
    }

    /**
     * Each move is prefixed with getCurrentMoveNumber and ". ", then the game's result string is
     * appended before the prompt is built.
     */
    fun sendQuery(question: String, pgn: String) {
        Log.d("GptPresenter", "query = $question")
        val game = PgnParser.parse(pgn)
        val moves = StringBuilder()
        game.gotoStart()
        while (game.hasNextMove()) {
            game.goForward()
            val move = game.getLastMove()
            if (move != null) {
                moves.append(game.getCurrentMoveNumber()).append(". ").append(move.toString()).append(" ")
            }
        }
        moves.append(game.getResultStr())
        val query = buildPrompt(moves.toString(), question)
        Log.d("GptPresenter", "query = $query")
        lastRequest = query
        view.showLoading()
        // The request runs on Dispatchers.IO; parsing and view calls switch to Dispatchers.Main.
        CoroutineScope(Dispatchers.IO).launch {
            val callOpenAi: String? = callOpenAi(query)


            Log.d("GptPresenter", "com.moko.chess onStart: $callOpenAi")
            CoroutineScope(Dispatchers.Main).launch {
                val responce: String? = if (callOpenAi != null) {
                    parseResponse(callOpenAi)
                } else {
                    null
                }
                Log.d("GptPresenter", " com.moko.chessonStart: responce = $responce")
                view.hideLoading()
                if (responce != null) {
                    // likedislike 3 marks a fresh, unrated answer; onChildChanged redraws the list
                    // only while the last message still carries it.
                    val message = ChatGptMessage(
                        "",
                        responce,
                        1,
                        emptyList(),
                        3
                    )
                    // Removes the asked key from followUps and sets lastQuestion, which
                    // sendAnswerToApi needs for later feedback.
                    getFollowUpQuestions(question)
                    // Storing the question key as quetion lets a later reload remove it from
                    // followUps again. A null response only hides the loading state.
                    pushMessage(message, question)
                }
            }
        }
    }

    fun sendToApi(
        playerId: String,
        gameId: String,
        question: String,
        requestSent: String,
        responseReceived: String,
        likeStatus: Int
    ) {
        // The feedback call waits for AppUtils to supply an AuthRequest and then continues in
        // launchSendToApi.
        AppUtils.getAuthRequest { request ->
            launchSendToApi(
                playerId,
                gameId,
                question,
                requestSent,
                responseReceived,
                likeStatus,
                request
            )
        }
    }

    private fun launchSendToApi(
        playerId: String,
        gameId: String,
        question: String,
        requestSent: String,
        responseReceived: String,
        likeStatus: Int,
        request: AuthRequest
    ) {
        // Any exception from the submission is caught and ignored, so a failed feedback upload
        // leaves no trace.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                AnalysisService.submitGptFeedback(
                    playerId,
                    gameId,
                    question,
                    requestSent,
                    responseReceived,
                    likeStatus,
                    request
                )
            } catch (e: Exception) {
            }
        }
    }

    fun loadApiKey(context: Context) {
        apiKey = ApiKeyProvider.getApiKey()
    }

    /**
     * Only space-separated words that start with "%s" count. For "Playing as %s, review %s" the
     * first is "%s," so the count is 2, and buildPrompt then fills in the colour and the moves.
     */
    fun countPlaceholders(query: String): Int {
        // Split the query into words
        val words: Array<String> = query.split(" ").toTypedArray()

        // Iterate over the words and count those that start with "%s"
        var count = 0
        for (word in words) {
            // Placeholders glued to other text, such as "(%s)", are not counted because the word
            // does not start with "%s".
            if (word.startsWith("%s")) {
                count++
            }
        }

        return count
    }

    /**
     * Expects {"choices":[{"message":{"content":...}}]} and returns the first choice's content; an
     * empty string, non-JSON text or a missing field returns null.
     */
    fun parseResponse(data: String): String? {
        if (!TextUtils.isEmpty(data)) {
            try {
                return JsonParser().parse(data)
                    .getAsJsonObject()
                    .getAsJsonArray("choices")
                    .get(0)
                    .getAsJsonObject()
                    .get("message")
                    .getAsJsonObject()
                    .get("content")
                    .getAsString()
            } catch (e: Exception) {
                Log.d("GptPresenter", "com.moko.chess Exception = $e")
            }
        }
        return null
    }

    /**
     * Maps a key to its display text; the extra move-by-move key maps to its appended user
     * question, and an unknown key is returned as given.
     */
    fun getUserQuestion(question: String): String {
        for (i in keys.indices) {
            if (keys[i] == question) {
                return userQuestions[i]
            }
        }
        return question
    }

    /**
     * Each array element needs string fields "prompt", "key" and "userquetion", or parsing throws.
     * A second call inserts the new entries at the front and appends another move-by-move entry.
     */
    fun loadPrompts(promptjson: String) {
        val gson = JsonParser()
        val promptsArray = gson.parse(promptjson).getAsJsonArray()
        for (i in 0 until promptsArray.size()) {
            val promptObject = promptsArray.get(i).getAsJsonObject()
            val prompt = promptObject.get("prompt").getAsString()
            prompts.add(i, prompt)
            val key = promptObject.get("key").getAsString()
            keys.add(i, key)
            followUps.add(i, key)
            val userQuestion = promptObject.get("userquetion").getAsString()
            userQuestions.add(i, userQuestion)
        }
        // This entry gets a key, follow-up and user question but no prompt template.
        keys.add("Explore move by move analysis")
        followUps.add("Explore move by move analysis")
        userQuestions.add("Please analyze my game move by move")
    }

    companion object {
        /**
         * Child name under each message node that saveMessage writes the feedback value to.
         */
        private val likeDislikePath = "likedislike"
    }
}
