package j1c.ru;

/**
 * Ошибка при работе с базой 1С, описанная сообщением.
 */
public class ExceptionAPI extends RuntimeException {

    public ExceptionAPI(String message) {
        super(message);
    }
}
