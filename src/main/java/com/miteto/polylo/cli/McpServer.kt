/*
 * Runs a line-based JSON-RPC tool server over the Polylo API. handle parses one incoming line and
 * answers the protocol methods itself. It passes tools/call to call, which maps each tool name
 * onto a PolyloApi request, or for polylo_pull onto a Commands built by the optional factory.
 * Every reply is compact JSON wrapped by result or error, and tool failures come back as normal
 * results flagged isError. The companion's TOOLS list is what tools/list returns, and its schemas
 * describe the arguments that call reads through the str, int and long helpers. No state is kept
 * between lines beyond the api, the factory and the encoder.
 */
package com.miteto.polylo.cli

import java.io.IOException
import java.nio.channels.UnresolvedAddressException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** MCP-сервер поверх API Polylo: по строке JSON-RPC на вход и на выход,
 *  JSON — одной строкой. */
class McpServer(
    private val api: PolyloApi,
    // Фабрика Commands для выгрузки файлов; null — в папке нет polylo.yml.
    private val commands: ((Output) -> Commands)?,
) {
    /**
     * Encoder for everything sent back; incoming lines are parsed with the default Json instance
     * instead.
     */
    private val json = Json { prettyPrint = false }

    /** Разбирает одну строку JSON-RPC и строит ответ строкой. Пустой ответ —
     *  для notification без id: на них не отвечают. */
    suspend fun handle(line: String): String? {
        // A line that is not JSON, or is JSON but not an object (an array, say), fails inside
        // runCatching and gets a parse error with a null id.
        val message = runCatching { Json.parseToJsonElement(line).jsonObject }.getOrNull()
            ?: return error(JsonNull, -32700, "Не JSON")
        // id бывает числом, строкой или пропущен (notification) — эхо отдаём как есть.
        val id = message["id"]
        val method = message["method"]?.jsonPrimitive?.contentOrNull
        // The id check comes before the method is looked at, so a notification gets no reply even
        // when its method is unknown.
        if (id == null || id is JsonNull) return null
        // Missing or non-object params become an empty object, so every branch below can read
        // fields without null checks.
        val params = message["params"] as? JsonObject ?: JsonObject(emptyMap())
        return when (method) {
            "initialize" -> result(id, buildJsonObject {
                // Если клиент просит версию, которую мы знаем, — отвечаем ею;
                // если нет — своей новейшей.
                put("protocolVersion", params["protocolVersion"]
                    ?.jsonPrimitive?.contentOrNull
                    ?.takeIf { it in SUPPORTED_VERSIONS }
                    ?: SUPPORTED_VERSIONS.first())
                // An empty tools object is enough to tell the client that tool calls are offered.
                putJsonObject("capabilities") { putJsonObject("tools") {} }
                putJsonObject("serverInfo") {
                    put("name", "polylo")
                    put("version", CliVersion.name)
                }
                put("instructions", INSTRUCTIONS)
            })
            "tools/list" -> result(id, buildJsonObject { put("tools", JsonArray(TOOLS)) })
            "tools/call" -> {
                // A missing name becomes an empty string, which falls to call's else branch and
                // comes back as an isError result rather than a protocol error.
                val name = params["name"]?.jsonPrimitive?.contentOrNull ?: ""
                val args = params["arguments"] as? JsonObject ?: JsonObject(emptyMap())
                // Ошибки вызова — содержимым со статусом isError, а не сбоем
                // протокола: модель должна их видеть и уметь исправить.
                val (text, isError) = try {
                    // The tool's text is paired with false; only the caught exception types
                    // turn into error content, and any other exception leaves handle.
                    call(name, args) to false
                } catch (e: CliException) {
                    (e.message ?: "") to true
                } catch (e: IOException) {
                    ("Нет связи с сервером Polylo: ${e.message}") to true
                } catch (e: UnresolvedAddressException) {
                    ("Нет связи с сервером Polylo: адрес не найден") to true
                }
                // The result always holds exactly one text content item plus the isError flag.
                result(id, buildJsonObject {
                    putJsonArray("content") {
                        add(buildJsonObject {
                            put("type", "text")
                            put("text", text)
                        })
                    }
                    put("isError", isError)
                })
            }
            "ping" -> result(id, JsonObject(emptyMap()))
            else -> error(id, -32601, "Нет метода $method")
        }
    }

    /** Выполняет инструмент по имени; ошибки аргументов — CliException. */
    private suspend fun call(name: String, args: JsonObject): String = when (name) {
        "polylo_project" -> json.encodeToString(JsonObject.serializer(), api.project())
        // Компактная выдача: каждый ключ сжимается через compactKey.
        "polylo_search_keys" -> {
            // Defaults to 20 and is clamped to 1..100: 500 becomes 100, 0 becomes 1, and
            // 3000000000 does not fit an Int, so it reads as absent and becomes 20.
            val limit = (args.int("limit") ?: 20).coerceIn(1, 100)
            val params = buildMap {
                args.str("query")?.let { put("query", it) }
                args.str("namespace")?.let { put("namespace", it) }
                args.str("status")?.let { put("status", it) }
                // The tool argument is named language, but the API query parameter is lang.
                args.str("language")?.let { put("lang", it) }
                put("limit", limit.toString())
            }
            val page = api.keys(params)
            // Each row is reduced by compactKey; a page without items yields an empty key list.
            val items = (page["items"]?.jsonArray ?: emptyList()).map { compactKey(it.jsonObject) }
            json.encodeToString(JsonObject.serializer(), buildJsonObject {
                // If the API gives no total, the number of returned items is used, so with 7 rows
                // and no total it reports 7.
                put("total", page["total"] ?: JsonPrimitive(items.size))
                put("baseLanguage", page["baseLanguage"] ?: JsonNull)
                put("keys", JsonArray(items))
            })
        }
        "polylo_create_key" -> {
            val keyName = args.str("name") ?: throw CliException("Нужно имя ключа (name)")
            // forms is taken only when it is a JSON object; any other value is treated as absent.
            val forms = args["forms"] as? JsonObject
            val text = args.str("text")
            // Either text or forms is enough; str treats an empty text as missing, so an empty
            // string with no forms is rejected here.
            if (text == null && forms == null) {
                throw CliException("Нужен текст на базовом языке (text) или формы числа (forms)")
            }
            // Creates a batch of exactly one key and sends empty strings for a missing namespace
            // or description.
            val created = api.createKeys(buildJsonObject {
                putJsonArray("keys") {
                    add(buildJsonObject {
                        put("name", keyName)
                        put("namespace", args.str("namespace") ?: "")
                        put("description", args.str("description") ?: "")
                        args.int("maxLength")?.let { put("maxLength", it) }
                        (args["tags"] as? JsonArray)?.let { put("tags", it) }
                        // The key is plural exactly when forms were given, and then forms win over
                        // text in baseValue even if both are present.
                        put("isPlural", forms != null)
                        putJsonObject("baseValue") {
                            if (forms != null) put("forms", forms) else put("text", text)
                        }
                    })
                }
            })
            // Only the first reported error is surfaced; its message, or a generic one, becomes
            // the tool's error text.
            val error = created["errors"]?.jsonArray?.firstOrNull()?.jsonObject
            if (error != null) {
                throw CliException(
                    error["message"]?.jsonPrimitive?.contentOrNull ?: "Ключ не создан",
                )
            }
            // With no errors, the first created entry supplies the id and name echoed to the
            // caller.
            val key = created["created"]!!.jsonArray.first().jsonObject
            "Ключ создан: id ${key["id"]}, «${key["name"]?.jsonPrimitive?.content}». " +
                "Переведите его polylo_translate или polylo_set_translation."
        }
        "polylo_set_translation" -> {
            val keyId = args.long("keyId") ?: throw CliException("Нужен keyId")
            val language = args.str("language") ?: throw CliException("Нужен язык (language)")
            // text, forms and version are each sent only when present, so the API receives exactly
            // the fields the caller supplied.
            val body = buildJsonObject {
                args.str("text")?.let { put("text", it) }
                (args["forms"] as? JsonObject)?.let { put("forms", it) }
                // version — версия, которую видел клиент: защищает от перезаписи
                // чужой правки.
                args.long("version")?.let { put("version", it) }
            }
            // Из ответа берём перевод на свой язык: статус, версию и замечания
            // проверок качества.
            val saved = api.saveTranslation(keyId, language, body)
            // Picks the entry whose language equals the requested code; if none matches, status
            // and version read as "?".
            val mine = saved["translations"]?.jsonArray
                ?.map { it.jsonObject }
                ?.firstOrNull { it["language"]?.jsonPrimitive?.content == language }
            val status = mine?.get("status")?.jsonPrimitive?.content ?: "?"
            val version = mine?.get("version") ?: "?"
            // An empty qaIssues array is treated like no issues, so the extra line appears only
            // when there is at least one.
            val issues = mine?.get("qaIssues")?.jsonArray?.takeIf { it.isNotEmpty() }
            "Сохранено: $language, статус $status, версия $version" +
                (if (issues != null) "\nПроверки качества: $issues" else "")
        }
        "polylo_translate" -> {
            val languages = (args["languages"] as? JsonArray)
                ?.map { it.jsonPrimitive.content } ?: emptyList()
            // Elements that are not numbers are dropped silently: [5, "x"] becomes [5]; an absent
            // list means no key restriction.
            val keyIds = (args["keyIds"] as? JsonArray)
                ?.mapNotNull { it.jsonPrimitive.longOrNull } ?: emptyList()
            // dryRun defaults to false, so the job is really started unless the caller asks
            // otherwise.
            val dryRun = args["dryRun"]?.jsonPrimitive?.booleanOrNull ?: false
            json.encodeToString(
                JsonObject.serializer(),
                api.startAiJob(languages, dryRun, keyIds),
            )
        }
        "polylo_job" -> {
            val id = args.long("id") ?: throw CliException("Нужен id задачи")
            json.encodeToString(JsonObject.serializer(), api.aiJob(id))
        }
        "polylo_pull" -> {
            val make = commands ?: throw CliException(
                "В папке нет polylo.yml — выгрузка файлов не настроена",
            )
            // Тот же код, что у команды polylo pull; её вывод собираем в ответ.
            val lines = mutableListOf<String>()
            val languages = (args["languages"] as? JsonArray)
                ?.map { it.jsonPrimitive.content } ?: emptyList()
            // The factory is given a lambda as its Output, so each line the pull prints is
            // collected in order; a lowercase status such as reviewed is sent as REVIEWED.
            make { lines.add(it) }.pull(
                languages,
                args.str("status")?.uppercase(),
            )
            // The collected lines are joined with newlines; a pull that prints nothing yields an
            // empty result text.
            lines.joinToString("\n")
        }
        else -> throw CliException("Нет инструмента $name")
    }

    /** Сжатый вид ключа: то, по чему ключ ищут и узнают, и переводы по языкам. */
    private fun compactKey(row: JsonObject): JsonObject {
        // getValue requires a key object in the row; without it a NoSuchElementException leaves
        // the tool call.
        val k = row.getValue("key").jsonObject
        return buildJsonObject {
            put("id", k["id"]!!)
            // An empty or null namespace is left out, as are an empty description, a null
            // maxLength and a false isPlural, to keep each row short.
            k["namespace"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotEmpty() }?.let { put("namespace", it) }
            put("name", k["name"]!!)
            k["description"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotEmpty() }?.let { put("description", it) }
            k["maxLength"]?.takeIf { it !is JsonNull }?.let { put("maxLength", it) }
            if (k["isPlural"]?.jsonPrimitive?.booleanOrNull == true) put("isPlural", true)
            putJsonObject("translations") {
                // Translations become an object keyed by language code, so two rows for the same
                // language would leave only the later one.
                for (t in (row["translations"]?.jsonArray ?: emptyList()).map { it.jsonObject }) {
                    putJsonObject(t["language"]!!.jsonPrimitive.content) {
                        val forms = t["forms"]
                        // forms win over text when they are present and not null, matching how
                        // plural keys are stored.
                        if (forms != null && forms !is JsonNull)
                            put("forms", forms)
                        else
                            put("text", t["text"] ?: JsonNull)
                        put("status", t["status"] ?: JsonNull)
                        // Версия нужна, чтобы записать перевод через polylo_set_translation.
                        put("version", t["version"] ?: JsonNull)
                    }
                }
            }
        }
    }

    /**
     * Success envelope; the request id is echoed unchanged, whether number or string.
     */
    private fun result(id: JsonElement, result: JsonElement): String = json.encodeToString(
        JsonObject.serializer(),
        buildJsonObject {
            put("jsonrpc", "2.0")
            put("id", id)
            put("result", result)
        },
    )

    /**
     * Error envelope with a numeric code; handle uses -32700 for unparsable input and -32601 for
     * unknown methods.
     */
    private fun error(id: JsonElement, code: Int, message: String): String = json.encodeToString(
        JsonObject.serializer(),
        buildJsonObject {
            put("jsonrpc", "2.0")
            put("id", id)
            putJsonObject("error") {
                put("code", code)
                put("message", message)
            }
        },
    )

    /**
     * Returns the string content, or null when the field is missing, JSON null or an empty string.
     */
    private fun JsonObject.str(name: String): String? =
        this[name]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotEmpty() }

    /**
     * Null when missing, JSON null or not an integer that fits an Int; "3.5" gives null.
     */
    private fun JsonObject.int(name: String): Int? =
        this[name]?.jsonPrimitive?.intOrNull

    /**
     * Same rule as int but for Long, used for ids and versions.
     */
    private fun JsonObject.long(name: String): Long? =
        this[name]?.jsonPrimitive?.longOrNull

    companion object {
        /** Поддерживаемые версии протокола; первая — новейшая, её предлагаем,
         *  если версия клиента незнакома. */
        val SUPPORTED_VERSIONS = listOf("2025-06-18", "2025-03-26", "2024-11-05")

        // Отдаётся клиенту в ответе на initialize.
        private const val INSTRUCTIONS =
            "Polylo хранит строки интерфейса продукта и их переводы. " +
                "Прежде чем писать строку в код, найдите похожий ключ (polylo_search_keys) — " +
                "возможно, он уже есть. Новую строку заводите через polylo_create_key " +
                "с текстом на базовом языке проекта и описанием, где она показывается " +
                "(описание видят переводчики и AI). " +
                "Имена ключей — в стиле проекта (посмотрите соседние). " +
                "Потом polylo_translate и polylo_pull — файлы появятся в репозитории."

        /**
         * Returned unchanged by tools/list; each tool name must match a branch in call, or calling
         * it gives the unknown-tool error.
         */
        val TOOLS = listOf(
            tool(
                "polylo_project",
                "Проект Polylo: базовый язык, языки перевода и их готовность.",
                JsonObject(emptyMap()),
            ),
            tool(
                "polylo_search_keys",
                "Найти ключи по имени или тексту (на любом языке) с переводами и статусами.",
                buildJsonObject {
                    put("query", prop("string", "Часть имени ключа или текста"))
                    put("namespace", prop("string", "Только этот namespace"))
                    // The enum values are passed to the API as given, with no case change, unlike
                    // polylo_pull's status.
                    put("status", buildJsonObject {
                        put("type", "string")
                        put("description", "Фильтр статуса (вместе с language)")
                        putJsonArray("enum") {
                            listOf("empty", "machine", "needs_review", "reviewed", "outdated", "qa_errors")
                                .forEach { add(JsonPrimitive(it)) }
                        }
                    })
                    put("language", prop("string", "Язык для фильтра статуса"))
                    put("limit", prop("integer", "Сколько ключей вернуть (до 100, по умолчанию 20)"))
                },
            ),
            tool(
                "polylo_create_key",
                "Завести новую строку: ключ с текстом на базовом языке и контекстом для переводчиков.",
                buildJsonObject {
                    put("name", prop("string", "Имя ключа, например settings.notifications.title"))
                    put("text", prop("string", "Текст на базовом языке проекта"))
                    // Declared as an object only; call checks that it is a JSON object and
                    // forwards it without checking the form names.
                    put("forms", prop("object", "Вместо text — формы числа CLDR базового языка: {\"one\": \"…\", \"other\": \"…\"}"))
                    put("description", prop("string", "Где и как показывается строка — видят переводчики и AI"))
                    put("namespace", prop("string", "Namespace (файл или раздел); пусто — без namespace"))
                    put("maxLength", prop("integer", "Наибольшая длина перевода, если место ограничено"))
                    put("tags", stringArray("Теги"))
                },
                listOf("name"),
            ),
            tool(
                "polylo_set_translation",
                "Записать перевод ключа на язык (строкой или формами числа).",
                buildJsonObject {
                    put("keyId", prop("integer", "id ключа из polylo_search_keys или polylo_create_key"))
                    put("language", prop("string", "Код языка, например ru"))
                    put("text", prop("string", "Перевод"))
                    put("forms", prop("object", "Формы числа языка: {\"one\": …, \"few\": …, \"many\": …, \"other\": …}"))
                    put("version", prop("integer", "Версия перевода, которую вы видели (0 — перевода не было); защищает от перезаписи чужой правки"))
                },
                listOf("keyId", "language"),
            ),
            tool(
                "polylo_translate",
                "AI-перевод пустых и устаревших строк (или только указанных ключей). Ставит задачу и сразу отвечает; ход — polylo_job.",
                buildJsonObject {
                    put("languages", stringArray("Языки; пусто — все"))
                    // Declares integer items; call still drops any element that is not a number.
                    put("keyIds", buildJsonObject {
                        put("type", "array")
                        putJsonObject("items") { put("type", "integer") }
                        put("description", "Только эти ключи")
                    })
                    put("dryRun", prop("boolean", "Только оценка слов и стоимости"))
                },
            ),
            tool(
                "polylo_job",
                "Ход AI-перевода по id задачи.",
                buildJsonObject {
                    put("id", prop("integer", "id задачи из polylo_translate"))
                },
                listOf("id"),
            ),
            tool(
                "polylo_pull",
                "Выгрузить файлы переводов в репозиторий по polylo.yml (как polylo pull).",
                buildJsonObject {
                    put("languages", stringArray("Языки; пусто — все активные"))
                    // call uppercases this value before passing it to pull.
                    put("status", prop("string", "REVIEWED — только проверенные людьми"))
                },
            ),
        )

        /**
         * Wraps the properties in an object input schema and adds required only when the list is
         * non-empty, so optional-only tools have no required array.
         */
        private fun tool(
            name: String,
            description: String,
            properties: JsonObject,
            required: List<String> = emptyList(),
        ): JsonObject = buildJsonObject {
            put("name", name)
            put("description", description)
            putJsonObject("inputSchema") {
                put("type", "object")
                put("properties", properties)
                if (required.isNotEmpty()) {
                    putJsonArray("required") { required.forEach { add(JsonPrimitive(it)) } }
                }
            }
        }

        /**
         * Builds a schema property with just a type and a description.
         */
        private fun prop(type: String, description: String): JsonObject = buildJsonObject {
            put("type", type)
            put("description", description)
        }

        /**
         * Schema for an array whose items must all be strings.
         */
        private fun stringArray(description: String): JsonObject = buildJsonObject {
            put("type", "array")
            putJsonObject("items") { put("type", "string") }
            put("description", description)
        }
    }
}
