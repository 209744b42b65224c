/*
 * Opens a program page from a URL. readUrlComponents builds a ProgramModel that holds only the id
 * and, if given, the start time. executeWithContext hands that model as a one-item list to
 * SeriesPageFragment.pushProgramPage at position 0.
 */
package com.ralnoren.android.io.event;

import com.ralnoren.android.api.model.broadcast.ProgramModel;
import com.ralnoren.android.ui.fragments.AbstractBaseFragment;
import com.ralnoren.android.ui.fragments.SeriesPageFragment;

import java.util.ArrayList;

/**
 * Handles "openProgram" URLs of the form openProgram, program id and optionally the broadcast's
 * start time in seconds, and opens that program page.
 */
public class EventOpenProgram extends Event {
    /**
     * Null until readUrlComponents accepts the components, and executeWithContext returns while it
     * is null.
     */
    private ProgramModel program;

    public EventOpenProgram(String[] urlComponents) {
        super(urlComponents);
    }

    public static boolean canReadUrlComponents(String[] urlComponents) {
        return urlComponents != null && urlComponents.length >= 2 && urlComponents[0].equals("openProgram")
                && isId(urlComponents[1]) && (urlComponents.length < 3 || isNumber(urlComponents[2]));
    }

    @Override
    public void executeWithContext(AbstractBaseFragment fragment) {
        if (program == null || fragment == null || fragment.getActivity() == null) return;

        // pushProgramPage takes a list and a position, so the single program is wrapped and
        // selected at 0.
        ArrayList<ProgramModel> programs = new ArrayList<>();
        programs.add(program);
        SeriesPageFragment.pushProgramPage(fragment, programs, 0);
    }

    @Override
    public void readUrlComponents(String[] urlComponents) {
        if (!canReadUrlComponents(urlComponents)) return;

        program = new ProgramModel();
        program.programId = urlComponents[1];
        if (urlComponents.length > 2) {
            // Seconds become milliseconds: 1700 turns into 1700000. Without a third component,
            // programStart keeps the model's default.
            program.programStart = Long.parseLong(urlComponents[2]) * 1000L;
        }
    }
}
