// Stand-in for Dothis's cloud server (the maker's, which can't be had here): a socket.io server
// that keeps shared lists (password, owner, view-only and modify flags, tasks) and users' data in
// memory and answers the events of the protocol agreed with Functions.java. No persistence.
const { createServer } = require('http');
const { Server } = require('socket.io');

const PORT = Number(process.env.PORT || 3210);
const lists = {}; // prefix -> {prefix, title, secret, token, pry, modify, u_id, del, tasks: {t_id: {text, done, comment}}}
const users = {}; // u_id -> {os, app_ver, lang, premium}

const flag = (v) => (String(v) === '1' ? '1' : '0');
const isOwner = (list, u_id) => !!u_id && list.u_id === u_id;
const hasAccess = (list, secret, u_id) => list.secret === '' || secret === list.secret || isOwner(list, u_id);

function parse(data) {
    if (typeof data !== 'string') return data || {};
    try {
        return JSON.parse(data);
    } catch (e) {
        return {};
    }
}

function cleanTasks(tasks) {
    const out = {};
    for (const [t_id, t] of Object.entries(tasks || {})) {
        const done = flag(t.done);
        out[t_id] = { text: String(t.text ?? ''), done, comment: done === '1' ? String(t.comment ?? '') : '' };
    }
    return out;
}

const httpServer = createServer();
const io = new Server(httpServer);

io.on('connection', (socket) => {
    // Registers a handler that gets the parsed payload and an ack that may be absent.
    const on = (event, handler) => socket.on(event, (data, ack) => {
        const d = parse(data);
        console.log(new Date().toISOString(), socket.id, event, d.prefix || '', d.u_id || '');
        handler(d, typeof ack === 'function' ? ack : () => {});
    });

    on('get_task_list', (d, ack) => {
        const list = lists[d.prefix];
        if (!list) return ack({ status: 'false' });
        if (list.del === '1') return ack({ status: 'true', del: '1' });
        if (!hasAccess(list, d.password, d.u_id)) return ack({ status: 'true', access: 'false', del: '0' });
        socket.join(list.prefix);
        const answer = {
            status: 'true', access: 'true', del: '0', title: list.title, secret: list.secret,
            token: list.token, pry: list.pry, modify: list.modify, tasks: list.tasks,
        };
        if (isOwner(list, d.u_id)) answer.u_id = list.u_id;
        ack(answer);
    });

    on('join_prefix', (d) => {
        for (const prefix of d.prefixes || []) {
            const list = lists[prefix];
            if (list && hasAccess(list, '', d.u_id)) socket.join(prefix);
        }
    });

    on('sync_task_lists', (d) => {
        const answer = {};
        for (const [prefix, asked] of Object.entries(d.lists || {})) {
            const list = lists[prefix];
            if (!list) continue;
            if (hasAccess(list, (asked || {}).secret, d.u_id)) {
                socket.join(prefix);
                answer[prefix] = { access: 'true', del: list.del, title: list.title, tasks: list.tasks };
            } else {
                answer[prefix] = { access: 'false', del: list.del };
            }
        }
        socket.emit('sync_data', { status: 'true', lists: answer });
    });

    on('set_user_data', (d) => {
        users[d.u_id] = { os: d.os, app_ver: d.app_ver, lang: d.lang, premium: flag(d.premium) };
        socket.emit('sync_user_data', { status: 'true' });
    });

    on('set_task_data', (d, ack) => {
        const list = lists[d.prefix];
        if (!list || list.del === '1' || !list.tasks[d.t_id]) return ack({ status: 'false', error: 'not_exist' });
        if (!hasAccess(list, d.secret, d.u_id)) return ack({ status: 'false', error: 'access' });
        if (list.pry === '1' && !isOwner(list, d.u_id)) return ack({ status: 'false', error: 'view_only' });
        const task = list.tasks[d.t_id];
        task.done = flag(d.done);
        task.comment = task.done === '1' ? String(d.comment ?? '') : '';
        socket.join(list.prefix);
        ack({ status: 'true' });
        io.to(list.prefix).emit('sync_task_data', { status: 'true', t_id: d.t_id, done: task.done, comment: task.comment });
    });

    on('save_task_list', (d, ack) => {
        if (!d.prefix) return ack({ status: 'false', error: 'not_exist' });
        let list = lists[d.prefix];
        const created = !list;
        if (created) {
            list = lists[d.prefix] = { prefix: d.prefix, u_id: d.u_id, del: '0' };
        } else if (!isOwner(list, d.u_id)) {
            if (list.del === '1') return ack({ status: 'false', error: 'not_exist' });
            if (!hasAccess(list, d.secret, d.u_id)) return ack({ status: 'false', error: 'access' });
            if (list.modify !== '1') return ack({ status: 'false', error: 'modify' });
        }
        if (created || isOwner(list, d.u_id)) {
            list.token = String(d.token ?? '');
            list.secret = String(d.secret ?? '');
            list.pry = flag(d.pry);
            list.modify = flag(d.modify);
        }
        list.title = String(d.title ?? '');
        list.tasks = cleanTasks(d.tasks);
        socket.join(list.prefix);
        ack({ status: 'true' });
        socket.to(list.prefix).emit('task_list_reload', { status: 'true' });
    });

    on('del_task_list', (d, ack) => {
        const list = lists[d.prefix];
        if (!list || !isOwner(list, d.u_id)) return ack({ status: 'false' });
        list.del = '1';
        ack({ status: 'true' });
        socket.to(list.prefix).emit('task_list_reload', { status: 'true' });
    });
});

httpServer.listen(PORT, '127.0.0.1', () => console.log(`dothis stand-in server on 127.0.0.1:${PORT}`));
