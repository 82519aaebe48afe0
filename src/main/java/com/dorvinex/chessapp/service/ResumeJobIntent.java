package com.dorvinex.chessapp.service;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.dorvinex.chessapp.ui.MainActivity;
import com.selmetec.ble.commands.BoardCommand;

/**
 * Resumes a game on a text-command board off the main thread: the board is told the side
 * ("GAMEWHITE", "GAMEBLACK" or "LIVE"), then to resume.
 */
public class ResumeJobIntent extends JobIntentService {
    private static final int JOB_ID = 1207;

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, ResumeJobIntent.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        BoardCommand command = BoardCommand.selectCommandForVersion(MainActivity.defaultLabel);
        command.sendFileCommand(intent.getStringExtra("playerside"));
        command.sendBoardAction(BoardCommand.BoardAction.resumegame);
    }
}
