package com.itextpdf.test.pdfa;

import java.util.function.Function;

import org.verapdf.component.Log;

/**
 * Function adapter that passes a veraPDF {@link Log} entry to the validator's log handler.
 */
public final class VeraPdfValidatorLogFunction implements Function {
    @Override
    public final Object apply(Object log) {
        // Raw Function gets Object, so a non-Log argument throws ClassCastException.
        return VeraPdfValidator._lambda$validate$0((Log)log);
    }
}
