package com.ibm.tyto.locale;

import com.ibm.tyto.transaction.TransactionLocal;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Maps the language tags of plain literals to locale codes and back. The codes are stored in
 * w_statement.obj_typ_cd, so the mapping is kept in table w_locale; new languages get the codes
 * 1001, 1002, ... (code 1000 stands for no language). Mappings are cached once read or written; those
 * of a transaction join the cache only when it commits.
 */
public class LocaleSupplier {
    private static final int NO_LOCALE_CODE = 1000;

    private final Map<String, Integer> _codes = new ConcurrentHashMap<String, Integer>();
    private final Map<Integer, String> _languages = new ConcurrentHashMap<Integer, String>();
    private final TransactionLocal<LocaleSupplier> _learning = new TransactionLocal<LocaleSupplier>() {
        protected LocaleSupplier create() {
            return new LocaleSupplier();
        }

        protected void committed(LocaleSupplier learned) {
            _codes.putAll(learned._codes);
            _languages.putAll(learned._languages);
        }
    };
    private JdbcTemplate _jdbcTemplate;

    /** @param jdbcTemplate the template on the store's database */
    public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
        _jdbcTemplate = jdbcTemplate;
    }

    /**
     * @return the language of a locale code, or null for 1000 and unknown codes
     */
    public String getLocale(Integer typeCode) {
        String language = _languages.containsKey(typeCode) ? _languages.get(typeCode)
                : learning()._languages.get(typeCode);
        if (language == null && typeCode > NO_LOCALE_CODE) {
            List found = _jdbcTemplate.queryForList("SELECT language FROM w_locale WHERE id = ?",
                    new Object[] {typeCode}, String.class);
            if (!found.isEmpty()) {
                language = (String) found.get(0);
                remember(language, typeCode);
            }
        }
        return language;
    }

    /**
     * @return the locale code of a language, stored first with the next free code when it is new
     */
    public synchronized Integer getLocaleId(String language) {
        Integer code = _codes.containsKey(language) ? _codes.get(language) : learning()._codes.get(language);
        if (code == null) {
            List found = _jdbcTemplate.queryForList("SELECT id FROM w_locale WHERE language = ?",
                    new Object[] {language}, Integer.class);
            if (found.isEmpty()) {
                code = Math.max(_jdbcTemplate.queryForInt("SELECT MAX(id) FROM w_locale"), NO_LOCALE_CODE) + 1;
                _jdbcTemplate.update("INSERT INTO w_locale (id, language) VALUES (?, ?)", new Object[] {code, language});
            } else {
                code = (Integer) found.get(0);
            }
            remember(language, code);
        }
        return code;
    }

    private void remember(String language, Integer code) {
        LocaleSupplier learning = learning();
        learning._codes.put(language, code);
        learning._languages.put(code, language);
    }

    /**
     * @return where mappings read or written now are kept: apart, in the current transaction, until
     *         it commits; else in this supplier
     */
    private LocaleSupplier learning() {
        return _learning.current(this);
    }
}
