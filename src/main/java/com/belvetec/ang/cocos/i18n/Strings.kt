/*
 * Turns string keys into Russian or English UI text. A fixed read-only table pairs each key with
 * its Russian text (first) and English text (second). tr picks one half by Lang, and t does the
 * same inside Compose by reading the language from LocalLang, so composables never pass it around.
 * defaultLang chooses the starting language from the value stored in CocosStore, falling back to
 * the device locale, and daysWord supplies the count-dependent word for days. The table never
 * changes, so switching language means providing a new LocalLang value above the UI that calls t.
 */
package com.belvetec.ang.cocos.i18n

import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import com.belvetec.ang.cocos.data.CocosStore
import java.util.Locale

// Локализация UI VPN-приложения.

private val STRINGS: Map<String, Pair<String, String>> =
    mapOf(
        "auth_title" to ("Вход в Cocos VPN" to "Sign in to Cocos VPN"),
        "auth_subtitle_email" to ("Введите email — пришлём код для входа" to "Enter your email — we will send a login code"),
        "auth_subtitle_code" to ("Введите 4-значный код из письма" to "Enter the 4-digit code from email"),
        "auth_email_ph" to ("you@example.com" to "you@example.com"),
        "auth_code_ph" to ("0000" to "0000"),
        "auth_send_code" to ("Получить код" to "Send code"),
        "auth_verify" to ("Войти" to "Sign in"),
        "auth_resend" to ("Отправить ещё раз" to "Resend code"),
        "auth_change_email" to ("Изменить email" to "Change email"),
        "auth_qr_login" to ("Вход по QR-коду" to "Sign in with QR code"),
        "auth_terms_note" to (
            "Продолжая, вы соглашаетесь с политикой конфиденциальности и пользовательским соглашением." to
                "By continuing, you agree to the privacy policy and terms of service."
            ),
        "auth_err_invalid_email" to ("Неверный email" to "Invalid email"),
        "auth_err_invalid_code" to ("Неверный код" to "Wrong code"),
        "auth_err_code_expired" to ("Код истёк, запросите новый" to "Code expired, request a new one"),
        "auth_err_rate_limit" to ("Подождите минуту перед повторной отправкой" to "Wait a minute before resending"),
        "auth_err_smtp" to ("Не удалось отправить письмо. Свяжитесь с поддержкой." to "Failed to send email. Contact support."),
        "auth_err_network" to ("Нет сети" to "No network"),
        "auth_err_too_many" to ("Слишком много попыток. Запросите код заново." to "Too many attempts. Request a new code."),
        "qr_login_intro" to (
            "Вы можете зайти в приложение Cocos VPN для Android или Smart TV с помощью QR-кода:" to
                "You can sign in to Cocos VPN for Android or Smart TV using a QR code:"
            ),
        "qr_step_1" to ("Откройте Cocos VPN с вашей учётной записью" to "Open Cocos VPN with your account"),
        "qr_step_2" to ("Зайдите в Личный кабинет, нажмите Подключить устройство" to "Go to Account, tap Connect device"),
        "qr_step_3" to ("Наведите камеру на QR-код" to "Point the camera at the QR code"),
        "retry" to ("Повторить" to "Retry"),
        "st_disconnected" to ("Не подключено" to "Disconnected"),
        "st_connecting" to ("Подключение..." to "Connecting..."),
        "st_disconnecting" to ("Отключение..." to "Disconnecting..."),
        "st_connected" to ("Подключено" to "Connected"),
        "st_error" to ("Ошибка" to "Error"),
        "toggle_vpn" to ("Включить/выключить VPN" to "Toggle VPN"),
        "configure_routing_first" to ("Настройте маршрутизацию" to "Set up routing first"),
        "go_to_bot" to ("Личный кабинет" to "Personal account"),
        "settings_title" to ("Настройки" to "Settings"),
        "days_expired" to ("Истекла" to "Expired"),
        "err_key_missing" to ("Ключ доступа отсутствует" to "Access key missing"),
        "update_available_short" to ("Доступно обновление" to "Update available"),
        "downloading" to ("Скачиваем…" to "Downloading…"),
        "installing" to ("Открываем установщик…" to "Opening installer…"),
        "update_error" to ("Ошибка загрузки. Попробуйте ещё раз." to "Download failed. Please try again."),
        "acc_title" to ("Личный кабинет" to "Account"),
        "acc_email_label" to ("Почта" to "Email"),
        "acc_subscription_label" to ("Подписка" to "Subscription"),
        "acc_no_subscription" to ("нет" to "none"),
        "acc_expires_at" to ("действует до" to "expires on"),
        "acc_buy_subscription" to ("Купить подписку" to "Buy subscription"),
        "acc_extend_subscription" to ("Продлить подписку" to "Extend subscription"),
        "acc_android_3devices" to (
            "Оплаченная подписка доступна на 3 устройствах Android, привязанных к одному аккаунту" to
                "A paid subscription works on 3 Android devices linked to one account"
            ),
        "acc_connect_device" to ("Подключить устройство" to "Connect device"),
        "acc_connect_device_sub" to (
            "Сканируйте QR-код для подключения Smart TV или Android" to
                "Scan a QR code to connect Smart TV or Android"
            ),
        "support_label" to ("Техподдержка" to "Support"),
        "support_sub" to ("Напишите нам" to "Contact us"),
        "back" to ("Назад" to "Back"),
        "acc_opening_cam" to ("Открываем камеру…" to "Opening camera…"),
        "acc_qr_invalid" to ("Это не QR-код Cocos VPN. Попробуйте ещё раз." to "This is not a Cocos VPN QR code. Please try again."),
        "acc_device_linked" to ("Устройство подключено к вашему аккаунту." to "Device connected to your account."),
        "acc_code_expired" to ("Срок действия кода истёк. Обновите QR на устройстве." to "The code has expired. Refresh the QR on the device."),
        "acc_code_used" to ("Этот код уже использован." to "This code has already been used."),
        "acc_code_notfound" to ("Код не найден. Обновите QR на устройстве." to "Code not found. Refresh the QR on the device."),
        "acc_link_failed" to ("Не удалось подключить устройство. Попробуйте ещё раз." to "Could not connect the device. Please try again."),
        "acc_device_limit" to ("Достигнут лимит устройств на аккаунте." to "Account device limit reached."),
        "cancel" to ("Отмена" to "Cancel"),
        "understand" to ("Понятно" to "Got it"),
        "acc_enter_days" to ("Введите количество дней" to "Enter the number of days"),
        "acc_unlimited_traffic" to ("Лимит трафика — Безлимитный" to "Traffic limit — Unlimited"),
        "acc_pay" to ("Оплатить" to "Pay"),
        "acc_buy_year" to ("Купить 1 год" to "Buy 1 year"),
        "acc_opening" to ("Открываем оплату…" to "Opening payment…"),
        "acc_pick_days" to ("Укажите количество дней" to "Enter a number of days"),
        "acc_pay_failed" to ("Не удалось создать платёж. Попробуйте позже." to "Could not start payment. Try later."),
        "acc_days_hint" to ("дней · " to "days · "),
        "rub" to ("₽" to "₽"),
        "support_title" to ("Техподдержка" to "Support"),
        "support_placeholder" to ("Опишите вашу проблему…" to "Describe your issue…"),
        "support_send" to ("Отправить" to "Send"),
        "support_empty" to (
            "Здесь появится переписка с поддержкой. Напишите нам — отвечаем в течение суток." to
                "Conversation with support will appear here. Drop us a message — we reply within 24 hours."
            ),
        "support_send_error" to ("Не отправилось. Попробуйте ещё раз." to "Failed to send. Try again."),
        "support_you" to ("Вы" to "You"),
        "support_admin" to ("Поддержка" to "Support"),
        "dark_theme" to ("Тёмная тема" to "Dark theme"),
        "enabled" to ("Включена" to "On"),
        "disabled" to ("Выключена" to "Off"),
        "routing_label" to ("Маршрутизация" to "Routing"),
        "routing_sub_need" to ("Выберите приложения для VPN" to "Choose apps for VPN"),
        "routing_sub_default" to ("Выбрать приложения для VPN" to "Pick apps for VPN"),
        "speed_label" to ("Скорость интернета" to "Internet speed"),
        "speed_sub" to ("Проверить скорость" to "Check speed"),
        "notifications_label" to ("Уведомления" to "Notifications"),
        "notifications_sub_default" to ("Акции и сообщения" to "Promos and messages"),
        "notifications_sub_new" to ("Новых:" to "New:"),
        "notifications_title" to ("Уведомления" to "Notifications"),
        "no_notifications_title" to ("Пока нет новых уведомлений" to "No notifications yet"),
        "no_notifications_desc" to (
            "Здесь будут появляться сообщения от Cocos VPN: акции, обновления и важные новости." to
                "Messages from Cocos VPN will appear here: promos, updates and important news."
            ),
        "today_at" to ("Сегодня," to "Today,"),
        "delete" to ("Удалить" to "Delete"),
        "sessions_label" to ("Активные сессии" to "Active sessions"),
        "sessions_sub" to ("Устройства с вашим аккаунтом" to "Devices on your account"),
        "sessions_screen_title" to ("Активные сессии" to "Active sessions"),
        "session_current" to ("текущее" to "current"),
        "no_sessions" to ("Нет активных сессий" to "No active sessions"),
        "sessions_load_error" to ("Не удалось загрузить. Проверьте соединение." to "Failed to load. Check your connection."),
        "activity_label" to ("Активность:" to "Active:"),
        "today_in" to ("сегодня в" to "today at"),
        "delete_session_title" to ("Удалить сессию?" to "Delete session?"),
        "delete_session_desc" to (
            "Это устройство больше не сможет пользоваться VPN на вашем аккаунте." to
                "This device will no longer be able to use VPN on your account."
            ),
        "device_default" to ("Устройство" to "Device"),
        "loading_dots" to ("Загружаем…" to "Loading…"),
        "buy_device" to ("Добавить устройство" to "Add device"),
        "device_total_limit" to ("Общий лимит — 5 устройств" to "Total limit — 5 devices"),
        "opening" to ("Открываем…" to "Opening…"),
        "srv_title" to ("Серверы" to "Servers"),
        "direct_connection" to ("Прямое соединение" to "Direct connection"),
        "srv_unavailable" to ("Серверы недоступны." to "Servers unavailable."),
        "srv_bad_conn" to (
            "Плохая связь — не удалось загрузить серверы." to "Poor connection — couldn't load servers."
            ),
        "srv_err_login_first" to ("Сначала войдите в аккаунт." to "Sign in to your account first."),
        "srv_err_create" to ("Не удалось подключиться к серверу." to "Could not connect to the server."),
        "srv_no_sub" to ("Нет активной подписки." to "No active subscription."),
        "srv_connecting" to ("Подключение…" to "Connecting…"),
        "srv_connected" to ("Подключено" to "Connected"),
        "srv_disconnecting" to ("Отключение…" to "Disconnecting…"),
        "vk_server_label" to ("Сервер VK" to "VK Server"),
        "vk_link_ph" to ("Ссылка на звонок VK" to "VK call link"),
        "vk_paste" to ("Вставить" to "Paste"),
        "vk_clear" to ("Очистить" to "Clear"),
        "vk_connect" to ("Подключить" to "Connect"),
        "vk_instruction" to (
            "Создайте групповой звонок во ВКонтакте, скопируйте ссылку-приглашение и вставьте её ниже. Не завершайте звонок для всех — иначе ссылка перестанет работать." to
                "Create a group call in VK, copy the invite link and paste it below. Do not end the call for everyone — otherwise the link stops working."
            ),
        "vk_err_bad_link" to ("Неверная ссылка на звонок VK." to "Invalid VK call link."),
        "srv_busy_vk" to ("Сначала отключите «Сервер VK»." to "Turn off “VK Server” first."),
        "srv_busy_other" to (
            "Уже активен сервер «%s». Сначала отключите его." to
                "Server “%s” is already active. Turn it off first."
            ),
        "language_label" to ("Язык" to "Language"),
        "language_ru" to ("Русский" to "Russian"),
        "language_en" to ("English" to "English"),
        "about_label" to ("Информация" to "About"),
        "about_sub" to ("О приложении" to "About the app"),
        "logs_label" to ("Логи" to "Logs"),
        "logs_sub" to ("Диагностика (при вылетах)" to "Diagnostics (for crashes)"),
        "logs_title" to ("Логи" to "Logs"),
        "logs_copy" to ("Скопировать" to "Copy"),
        "logs_clear" to ("Очистить" to "Clear"),
        "logs_empty" to ("Логи пусты." to "No logs yet."),
        "logs_copied" to ("Логи скопированы" to "Logs copied"),
        "logs_hint" to (
            "Если приложение вылетает — скопируйте логи и отправьте их в поддержку. Здесь фиксируются действия и причина вылета." to
                "If the app crashes — copy the logs and send them to support. Actions and the crash reason are recorded here."
            ),
        "about_title" to ("Информация" to "About"),
        "app_version" to ("Версия приложения" to "App version"),
        "about_app_section" to ("О приложении" to "About the app"),
        "about_app_long" to (
            "Cocos VPN — это быстрый и надёжный VPN-сервис для безопасного доступа в интернет. Мы используем современные протоколы шифрования и обеспечиваем максимальную скорость соединения." to
                "Cocos VPN is a fast and reliable VPN service for secure internet access. We use modern encryption protocols and provide top connection speed."
            ),
        "privacy_policy" to ("Политика конфиденциальности" to "Privacy policy"),
        "terms_of_use" to ("Пользовательское соглашение" to "Terms of use"),
        "logout" to ("Выйти из аккаунта" to "Log out"),
        "support_sub_new" to ("Новые сообщения:" to "New messages:"),
        "share_app" to ("Поделиться приложением" to "Share app"),
        "share_app_sub" to ("Расскажите друзьям" to "Tell your friends"),
        "share_text" to (
            "Cocos VPN — быстрый VPN с защитой от блокировок. Скачать: https://vpn-app.example" to
                "Cocos VPN — fast VPN that bypasses blocks. Download: https://vpn-app.example"
            ),
        "acc_payment_ok" to ("Оплата прошла, подписка активирована" to "Payment confirmed, subscription activated"),
        "acc_payment_pending" to ("Ждём подтверждения оплаты…" to "Waiting for payment confirmation…"),
        "acc_payment_fail" to ("Оплата не прошла" to "Payment failed"),
        "account_required" to ("Для управления сессиями подключите личный кабинет." to "Connect your account to manage sessions."),
        "logs_share" to ("Поделиться" to "Share"),
        "support_loading" to ("Загружаем…" to "Loading…"),
        "support_attach" to ("Прикрепить изображение" to "Attach image"),
        "support_image_too_big" to ("Изображение слишком большое (макс. 8 МБ)" to "Image too large (max 8 MB)"),
        "logout_confirm_title" to ("Выйти из аккаунта?" to "Log out?"),
        "logout_confirm_desc" to (
            "Это устройство будет отключено от аккаунта." to "This device will be detached from the account."
            ),
        "routing_title" to ("Маршрутизация" to "Routing"),
        "routing_desc" to (
            "Выберите приложения которые будут работать через VPN" to "Choose apps that will use the VPN"
            ),
        "search_app" to ("Поиск приложения..." to "Search app..."),
        "selected_label" to ("выбрано:" to "selected:"),
        "loading_apps" to ("Загружаю список приложений..." to "Loading app list..."),
        "nothing_found" to ("Ничего не найдено" to "Nothing found"),
        "routing_all_hint" to (
            "Если ничего не выбрано — через VPN идёт весь трафик" to "If nothing is selected — all traffic goes through VPN"
            ),
        "speed_title" to ("Скорость интернета" to "Internet speed"),
        "speed_idle" to ("Готов к замеру" to "Ready to measure"),
        "speed_ping_stage" to ("Измеряем пинг…" to "Measuring ping…"),
        "speed_dl_stage" to ("Замер загрузки…" to "Measuring download…"),
        "speed_ping" to ("Измеряем пинг…" to "Measuring ping…"),
        "speed_download" to ("Загрузка" to "Download"),
        "speed_upload" to ("Отдача" to "Upload"),
        "speed_ping_label" to ("Пинг" to "Ping"),
        "speed_done" to ("Готово" to "Done"),
        "speed_error" to ("Ошибка" to "Error"),
        "speed_start" to ("Начать замер" to "Start test"),
        "speed_again" to ("Замерить снова" to "Test again"),
        "start_btn" to ("Старт" to "Start"),
        "stop_btn" to ("Остановить" to "Stop"),
        "unit_mbps" to ("Мбит/с" to "Mbps"),
        "unit_ms" to ("мс" to "ms"),
        "no_network" to ("Нет сети" to "No network"),
    )

/**
 * Holds the language that every t call in the subtree reads. Lang.RU is only the fallback when no
 * CompositionLocalProvider supplies a value, so a screen composed without a provider shows Russian
 * whatever defaultLang returns. Because the local is static, Compose does not track which
 * composables read it. Providing a different Lang recomposes the whole content of that provider,
 * which is what makes all visible strings switch at once when the user changes language.
 */
val LocalLang = staticCompositionLocalOf { Lang.RU }

/**
 * Базовый язык до выбора пользователем.
 * 1) сохранённый в [CocosStore.lang],
 * 2) иначе по системному языку (`ru` → RU, остальное → EN).
 */
fun defaultLang(): Lang {
    // A saved choice wins over the system language, but only the exact lowercase strings "ru" and
    // "en" count. Any other stored value, including an unset one or a differently cased "RU",
    // matches neither branch and falls through to the locale check below. So writing a new
    // spelling into CocosStore.lang without adding a branch here silently ignores the user's
    // choice.
    when (CocosStore.lang) {
        "ru" -> return Lang.RU
        "en" -> return Lang.EN
    }
    // Locale.getDefault() is the JVM default locale, and its language part is a bare code with no
    // region, so ru-RU, ru-BY and ru-KZ all yield "ru". Kotlin's lowercase() is locale-invariant,
    // so a Turkish default locale cannot distort the comparison. The call only normalises the
    // case.
    val sys = Locale.getDefault().language.lowercase()
    // Only Russian maps to RU. Every other system language becomes EN, including close neighbours.
    // For example, a device set to uk or be gets English until the user picks a language, which is
    // then saved and picked up by the branch above.
    return if (sys == "ru") Lang.RU else Lang.EN
}

/** "день"/"дня"/"дней" по количеству — для русского. */
fun daysWord(n: Int, lang: Lang): String {
    // English needs only a singular/plural split, and only exactly 1 is singular. So 0, 21 and -1
    // all give "days", while the Russian rules below would give "дней", "день" and "дней" for the
    // same numbers.
    if (lang == Lang.EN) return if (n == 1) "day" else "days"
    // Kotlin's % keeps the sign of the dividend, so negative counts produce negative remainders.
    // For example, n = -1 gives mod10 = -1 and mod100 = -1, which match none of the ranges below,
    // so negatives always end in the else branch with "дней".
    val mod10 = n % 10
    // The last two digits are needed because Russian treats 11 to 14 as plural even though their
    // last digit would suggest otherwise. This includes 111 to 114, 211 to 214 and so on, since
    // mod100 strips the hundreds.
    val mod100 = n % 100
    // Branch order is part of the rule: the teens check must come before the last-digit checks.
    // Take n = 11, where mod10 = 1. If the mod10 == 1 branch came first, it would return "день"
    // instead of "дней", and 12 would wrongly become "дня".
    return when {
        // Examples: 11 → "дней", 14 → "дней", 113 → mod100 13 → "дней". In contrast, 21 has mod100
        // = 21, misses this range and continues to the mod10 checks.
        mod100 in 11..14 -> "дней"
        // Reached only when the tens digit is not 1. For example, 1, 21 and 101 (mod100 1) all
        // give "день", but 11 was already caught above.
        mod10 == 1 -> "день"
        // Examples: 2 → "дня", 23 → "дня", 104 (mod100 4, mod10 4) → "дня". Zero and last digits 5
        // to 9 fall to else, so 0, 5 and 1000 give "дней".
        mod10 in 2..4 -> "дня"
        else -> "дней"
    }
}

/** Перевод ключа. Неизвестный ключ возвращается как есть (видно, что не переведён). */
fun tr(lang: Lang, key: String): String {
    // Lookup is by exact, case-sensitive key. A missing key returns the key itself instead of
    // throwing or showing blank text, so a typo or untranslated key appears on screen as the raw
    // key string, for example "acc_titel", and stays easy to spot.
    val e = STRINGS[key] ?: return key
    // Any Lang value other than RU gets the second, English half of the pair. Entries such as
    // srv_busy_other contain a %s placeholder, and tr returns that template unchanged, so the
    // caller has to format it with the server name. Some entries have identical halves, such as
    // "rub" or "language_en", so both languages show the same text for them.
    return if (lang == Lang.RU) e.first else e.second
}

@Composable
fun t(key: String): String = tr(LocalLang.current, key)
