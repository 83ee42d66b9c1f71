package j1c.ru;

/**
 * Переносит проверяемое исключение (SQLException, ParseException, ...) как непроверяемое.
 */
public class ExceptionAdapter extends RuntimeException {

    public ExceptionAdapter(Exception e) {
        super(e.getMessage(), e);
    }
}
