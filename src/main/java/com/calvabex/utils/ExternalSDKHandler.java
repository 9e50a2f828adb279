package com.calvabex.utils;

/**
 * Handed in by the app that embeds this code (MFApp.setExternalSDKHandler): hears the home
 * activity's life cycle and section changes, and may supply extra sections.
 */
public interface ExternalSDKHandler {
    void onCreateDefaultActivity();

    void onResumeDefaultActivity();

    void onPauseDefaultActivity();

    void onDestroyDefaultActivity();

    SectionHandler.NewsSection[] createSections();

    void onSectionSelected(SectionHandler.NewsSection section);
}
