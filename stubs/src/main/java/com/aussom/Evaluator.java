// Part of the stand-in for the Aussom interpreter (com.aussom.Engine.evalLine): evaluates plain
// statements only, in the engine's global scope:
//   include a.b;   x = expr;   x.m = expr;   expr;
// where expr is a string, int, double, bool, null or [list] literal, a name (a variable, else a
// static class), e.member, e.method(args) or new C(args). Anything else (control flow, functions,
// class definitions, operators) comes back as an error value saying the stand-in does not support
// it. Parse-only, it reads the statements the same way but includes, looks up, assigns, makes and
// calls nothing. It is not the interpreter.
package com.aussom;

import com.aussom.ast.astClass;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomBool;
import com.aussom.types.AussomDouble;
import com.aussom.types.AussomException;
import com.aussom.types.AussomInt;
import com.aussom.types.AussomList;
import com.aussom.types.AussomNull;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The constructor tokenizes the whole source at once. It counts newlines, including those inside
 * block comments, so each token carries its line. An unterminated string stops lexing and is
 * reported only when run() is called. run() then reads statements by recursive descent (statement,
 * then expression, then primary), skips stray semicolons and keeps the last statement's value,
 * which is null for empty input. Each Failure is turned into one AussomException value prefixed
 * with the engine's current script file name and the failing line. An assignment is recognised by
 * scanning a dotted name first and backtracking to a plain expression when no '=' follows. The
 * engine's globals, statics and include set are read and written directly, except in parse-only
 * mode, where include, name, member, call, construct and assign return before touching them.
 */
class Evaluator {
    private static final Set<String> UNSUPPORTED = Set.of("if", "else", "while", "for", "do", "switch", "case",
            "break", "continue", "return", "function", "class", "try", "catch", "throw", "static", "extern",
            "public", "private", "protected", "import", "enum");

    /** A token: kind is 'i' (identifier), 's' (string), 'n' (int), 'd' (double) or the character itself. */
    private record Token(char kind, String text, int line) { }

    /** An evaluation error at a line. */
    private static final class Failure extends Exception {
        final int line;

        Failure(int line, String message) {
            super(message);
            this.line = line;
        }
    }

    private final Engine engine;
    private final boolean parseOnly;
    private final List<Token> tokens = new ArrayList<>();
    private int pos = 0;
    private int lastLine;
    private String lexError = null;

    Evaluator(Engine engine, String source, int line, boolean parseOnly) {
        this.engine = engine;
        this.parseOnly = parseOnly;
        this.lastLine = line;
        lex(source, line);
    }

    AussomType run() {
        try {
            if (this.lexError != null)
                throw new Failure(this.lastLine, this.lexError);
            AussomType last = new AussomNull();
            while (this.pos < this.tokens.size()) {
                if (peekIs(';')) {
                    this.pos++;
                    continue;
                }
                last = statement();
            }
            return last;
        } catch (Failure f) {
            return new AussomException(this.engine.getScriptFileName() + ":" + f.line + ": " + f.getMessage());
        }
    }

    private void lex(String src, int line) {
        int i = 0;
        while (i < src.length()) {
            char c = src.charAt(i);
            if (c == '\n') {
                line++;
                i++;
            } else if (Character.isWhitespace(c)) {
                i++;
            } else if (src.startsWith("//", i)) {
                while (i < src.length() && src.charAt(i) != '\n')
                    i++;
            } else if (src.startsWith("/*", i)) {
                int end = src.indexOf("*/", i + 2);
                end = end < 0 ? src.length() : end + 2;
                for (int k = i; k < end; k++)
                    line += src.charAt(k) == '\n' ? 1 : 0;
                i = end;
            } else if (Character.isJavaIdentifierStart(c)) {
                int start = i;
                while (i < src.length() && Character.isJavaIdentifierPart(src.charAt(i)))
                    i++;
                this.tokens.add(new Token('i', src.substring(start, i), line));
            } else if (Character.isDigit(c)) {
                int start = i;
                while (i < src.length() && (Character.isDigit(src.charAt(i)) || src.charAt(i) == '.'))
                    i++;
                String num = src.substring(start, i);
                this.tokens.add(new Token(num.contains(".") ? 'd' : 'n', num, line));
            } else if (c == '"') {
                StringBuilder sb = new StringBuilder();
                i++;
                while (i < src.length() && src.charAt(i) != '"') {
                    char ch = src.charAt(i++);
                    if (ch == '\\' && i < src.length()) {
                        char e = src.charAt(i++);
                        ch = e == 'n' ? '\n' : e == 't' ? '\t' : e;
                    }
                    sb.append(ch);
                }
                if (i >= src.length()) {
                    this.lexError = "unterminated string";
                    this.lastLine = line;
                    return;
                }
                i++;
                this.tokens.add(new Token('s', sb.toString(), line));
            } else {
                this.tokens.add(new Token(c, String.valueOf(c), line));
                i++;
            }
        }
        this.lastLine = line;
    }

    private boolean peekIs(char kind) {
        return this.pos < this.tokens.size() && this.tokens.get(this.pos).kind() == kind;
    }

    private Token next() throws Failure {
        if (this.pos >= this.tokens.size())
            throw new Failure(this.lastLine, "unexpected end of input");
        return this.tokens.get(this.pos++);
    }

    private Token expect(char kind, String what) throws Failure {
        Token t = next();
        if (t.kind() != kind)
            throw new Failure(t.line(), "expected " + what + " but found '" + t.text() + "'");
        return t;
    }

    private Failure unsupported(Token t, String what) {
        return new Failure(t.line(), what + " '" + t.text() + "' is not supported by the stand-in engine");
    }

    private AussomType statement() throws Failure {
        Token first = this.tokens.get(this.pos);
        if (first.kind() == 'i' && UNSUPPORTED.contains(first.text()))
            throw unsupported(first, "statement");
        if (first.kind() == 'i' && first.text().equals("include")) {
            this.pos++;
            StringBuilder name = new StringBuilder(expect('i', "a module name").text());
            while (peekIs('.')) {
                this.pos++;
                name.append('.').append(expect('i', "a module name").text());
            }
            endOfStatement();
            if (this.parseOnly)
                return new AussomNull();
            try {
                this.engine.include(name.toString());
            } catch (aussomException e) {
                throw new Failure(first.line(), e.getMessage());
            }
            return new AussomNull();
        }

        // x = expr; or x.a.b = expr;
        int start = this.pos;
        List<Token> path = new ArrayList<>();
        if (first.kind() == 'i') {
            path.add(next());
            while (peekIs('.') && this.pos + 1 < this.tokens.size() && this.tokens.get(this.pos + 1).kind() == 'i') {
                this.pos++;
                path.add(next());
            }
            if (peekIs('=')) {
                this.pos++;
                AussomType value = expression();
                endOfStatement();
                assign(path, value);
                return value;
            }
        }
        this.pos = start;
        AussomType value = expression();
        endOfStatement();
        return value;
    }

    private void endOfStatement() throws Failure {
        if (this.pos >= this.tokens.size())
            return;
        Token t = next();
        if (t.kind() == ';')
            return;
        if ("+-*/%<>!&|?:{}=".indexOf(t.kind()) >= 0)
            throw unsupported(t, "operator");
        throw new Failure(t.line(), "expected ';' but found '" + t.text() + "'");
    }

    private void assign(List<Token> path, AussomType value) throws Failure {
        if (this.parseOnly)
            return;
        if (path.size() == 1) {
            this.engine.getGlobals().put(path.get(0).text(), value);
            return;
        }
        AussomType target = name(path.get(0));
        for (int i = 1; i < path.size() - 1; i++)
            target = member(target, path.get(i));
        Token last = path.get(path.size() - 1);
        if (!(target instanceof AussomObject))
            throw new Failure(last.line(), "cannot set member '" + last.text() + "' of a " + target.getType() + " value");
        ((AussomObject) target).getMembers().put(last.text(), value);
    }

    private AussomType expression() throws Failure {
        AussomType value = primary();
        while (peekIs('.')) {
            this.pos++;
            Token name = expect('i', "a member name");
            if (peekIs('('))
                value = call(value, name, arguments('(', ')'));
            else
                value = member(value, name);
        }
        return value;
    }

    private AussomType primary() throws Failure {
        Token t = next();
        switch (t.kind()) {
            case 's':
                return new AussomString(t.text());
            case 'n':
                return new AussomInt(Long.parseLong(t.text()));
            case 'd':
                return new AussomDouble(Double.parseDouble(t.text()));
            case '[':
                AussomList list = new AussomList();
                for (AussomType item : arguments(null, ']'))
                    list.add(item);
                return list;
            case '(':
                AussomType inner = expression();
                expect(')', "')'");
                return inner;
            case '-':
                if (peekIs('n') || peekIs('d')) {
                    AussomType num = primary();
                    return num instanceof AussomInt ? new AussomInt(-((AussomInt) num).getValue())
                            : new AussomDouble(-((AussomDouble) num).getValue());
                }
                throw unsupported(t, "operator");
            case 'i':
                break;
            default:
                throw "+*/%<>!&|?:{}=".indexOf(t.kind()) >= 0 ? unsupported(t, "operator")
                        : new Failure(t.line(), "unexpected '" + t.text() + "'");
        }
        switch (t.text()) {
            case "true":
                return new AussomBool(true);
            case "false":
                return new AussomBool(false);
            case "null":
                return new AussomNull();
            case "new":
                Token cls = expect('i', "a class name");
                return construct(cls, arguments('(', ')'));
            default:
                if (UNSUPPORTED.contains(t.text()))
                    throw unsupported(t, "keyword");
                return name(t);
        }
    }

    /** Comma-separated expressions up to the closing character; open is consumed first unless null. */
    private List<AussomType> arguments(Character open, char close) throws Failure {
        if (open != null)
            expect(open, "'" + open + "'");
        List<AussomType> args = new ArrayList<>();
        if (peekIs(close)) {
            this.pos++;
            return args;
        }
        while (true) {
            args.add(expression());
            Token t = next();
            if (t.kind() == close)
                return args;
            if (t.kind() != ',')
                throw "+-*/%<>!&|?:{}=".indexOf(t.kind()) >= 0 ? unsupported(t, "operator")
                        : new Failure(t.line(), "expected ',' or '" + close + "' but found '" + t.text() + "'");
        }
    }

    private AussomType name(Token t) throws Failure {
        if (this.parseOnly)
            return new AussomNull();
        AussomType v = this.engine.getGlobals().get(t.text());
        if (v == null)
            v = this.engine.getStatics().get(t.text());
        if (v == null)
            throw new Failure(t.line(), "'" + t.text() + "' is not defined");
        return v;
    }

    private AussomType member(AussomType target, Token name) throws Failure {
        if (this.parseOnly)
            return new AussomNull();
        if (target instanceof AussomObject && ((AussomObject) target).getMembers().containsKey(name.text()))
            return ((AussomObject) target).getMembers().get(name.text());
        throw new Failure(name.line(), "no member '" + name.text() + "' in " + describe(target));
    }

    private AussomType call(AussomType target, Token method, List<AussomType> args) throws Failure {
        if (this.parseOnly)
            return new AussomNull();
        if (!(target instanceof AussomObject))
            throw new Failure(method.line(), "method calls on " + describe(target) + " are not supported by the stand-in engine");
        AussomType r = this.engine.call((AussomObject) target, method.text(), args.toArray(new AussomType[0]));
        if (r == null)
            return new AussomNull();
        if (r.isEx())
            throw new Failure(method.line(), ((AussomException) r).getText());
        return r;
    }

    private AussomType construct(Token name, List<AussomType> args) throws Failure {
        if (this.parseOnly)
            return new AussomNull();
        astClass cls = this.engine.getClassByName(name.text());
        if (cls == null)
            throw new Failure(name.line(), "class '" + name.text() + "' not found");
        if (cls.isStatic())
            throw new Failure(name.line(), "class '" + name.text() + "' is static and cannot be instantiated");
        try {
            AussomObject obj = this.engine.instantiateObject(name.text());
            if (cls.getConstructor() != null)
                call(obj, new Token('i', cls.getConstructor(), name.line()), args);
            return obj;
        } catch (aussomException e) {
            throw new Failure(name.line(), e.getMessage());
        }
    }

    private static String describe(AussomType v) {
        return v instanceof AussomObject ? "class " + ((AussomObject) v).getClassDef().getName()
                : v.getType().name().substring(1).toLowerCase() + " values";
    }
}
