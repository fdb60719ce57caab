/*
 * Checks HTTP content-type strings against small fixed sets of image, PDF and plain-text types.
 * Each check lowercases the value with an English locale, and blank values are always rejected.
 * The public fail methods throw DKUSecurityException on a rejected type.
 * isSafeForInlineContentDisposition reuses the PDF and image checks.
 */
package com.daltetra.dip.security;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.j2ts.annotations.UIData;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

@UIModel
public class MimeTypesSecurity {

    public static void failIfNotSafeImageType(String contentType) throws DKUSecurityException  {
        if(!isSafeImageType(contentType)) {
            throw new DKUSecurityException("Not a valid image type");
        }
    }

    public static void failIfNotSafeImageOrPdfType(String contentType) throws DKUSecurityException  {
        if(!isSafeImageType(contentType) && !isSafePdfType(contentType)) {
            throw new DKUSecurityException("Not a valid image or PDF type");
        }
    }


    /**
     * This check does not trim, so " application/pdf" is rejected while "APPLICATION/PDF" is
     * accepted after lowercasing.
     */
    private static boolean isSafePdfType(String contentType) {
        if (StringUtils.isBlank(contentType)) {
            return false;
        }
        contentType = contentType.toLowerCase(Locale.ENGLISH);
        return "application/pdf".equals(contentType) || "application/x-pdf".equals(contentType);
    }


    static Set<String> SAFE_IMAGE_TYPES = Set.of("image/bmp", "image/gif", "image/jpeg", "image/png", "image/tiff",
            "image/x-icon", "image/webp");

    @UIData
    public static Set<String> SAFE_IMAGE_EXTENSIONS = Set.of(".bmp", ".gif", ".jpeg", ".jpg", ".png", ".tiff",
            ".ico", ".webp"); // .svg is deliberately not included

    private static boolean isSafeImageType(String contentType) {
        if (StringUtils.isBlank(contentType)) {
            return false;
        }
        // Unlike the PDF check, this one trims, so " Image/PNG " is accepted. A value with
        // parameters, such as "image/png; q=1", is still rejected because only exact matches
        // count.
        contentType = contentType.toLowerCase(Locale.ENGLISH).trim();
        return SAFE_IMAGE_TYPES.contains(contentType);
    }


    /**
     * Only exact values pass. "text/plain" is accepted, but "text/plain; charset=utf-8" is
     * rejected, because the text comparison neither trims nor removes parameters.
     */
    public static boolean isSafeForInlineContentDisposition(String contentType) {
        if (StringUtils.isBlank(contentType)) {
            return false;
        }
        contentType = contentType.toLowerCase(Locale.ENGLISH);
        return "text/plain".equals(contentType) || isSafePdfType(contentType) || isSafeImageType(contentType);
    }


}
