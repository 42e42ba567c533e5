/*
 * Guava predicate that keeps a bracketed, comma-separated group of hashes only when none of its
 * entries equals the given hash; ReceiptHashFilter uses it to drop groups holding the current
 * receipt's hash.
 */
package at.prilara.regkassen.verification.modules.dep.fragments;

import com.google.common.base.Predicate;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;

final class NonMatchingHashPredicate implements Predicate<String> {

    private String matchingHash;

    NonMatchingHashPredicate(ReceiptHashFilter on, String matchingHash) {
        this.matchingHash = matchingHash;
    }

    @Override
    public boolean apply(String hashesInBrackets) {
        // Null or empty text on either side returns false, so such a group is dropped rather than
        // kept.
        if (Strings.isNullOrEmpty(hashesInBrackets) || Strings.isNullOrEmpty(matchingHash)) {
            return false;
        } else {
            // Brackets are stripped before splitting, so "(a,b)" yields "a" and "b"; spaces are
            // not trimmed, so "a, b" yields " b".
            return !Iterables.contains(Splitter.on(",").split(hashesInBrackets.replace("(", "").replace(")", "")), matchingHash);
        }
    }
}
