// Replacement for Jolyglot's Gson binding (not served by the registries): JSON files through Gson.
package io.victoralbertos.jolyglot;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;

public class GsonSpeaker {
    private final Gson gson = new Gson();

    public void toJson(Object src, File file) throws IOException {
        try (Writer writer = new FileWriter(file)) {
            gson.toJson(src, writer);
        }
    }

    public <T> T fromJson(File file, Type type) throws IOException {
        try (Reader reader = new FileReader(file)) {
            return gson.fromJson(reader, type);
        }
    }
}
