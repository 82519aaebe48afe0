package com.selmetec.chatgpt;

/**
 * A question the coach answers about a finished game: the text shown to the user, its key and
 * the prompt sent for it (with %s markers for the side and the PGN).
 */
public class ChatGptQuestion {
    private final String question;
    private final String key;
    private final String prompt;

    public ChatGptQuestion(String question, String key, String prompt) {
        this.question = question;
        this.key = key;
        this.prompt = prompt;
    }

    public String getQuestion() {
        return question;
    }
}
