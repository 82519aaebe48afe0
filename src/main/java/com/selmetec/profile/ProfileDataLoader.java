/*
 * Declares the callbacks through which a profile load reports challenges, a count, the user and
 * the end of a request.
 */
package com.selmetec.profile;

import com.dorvinex.chessapp.pojo.User;
import com.dorvinex.chessmoves.model.Challenge;

import java.util.List;

/**
 * Loads the data of a profile.
 */
public class ProfileDataLoader {

    public interface Callback {
        void onChallengesLoaded(List<Challenge> challenges);
        void onRequestDone();
        void onCountReceived(Integer count);
        void onUserReceived(User user);
    }
}
