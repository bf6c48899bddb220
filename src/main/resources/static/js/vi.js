/* 各页共用: 导航、调用处理方法、以表格显示结果、显示错误 */
document.write('<p><a href="/platform/wakeshome/review/doReview">评议列表</a> | <a href="/platform/wakeshome/review/khzb">考核指标</a>'
    + ' | <a href="/platform/wakeshome/review/Xjkhzb">新建指标</a> | <a href="/platform/wakeshome/review/statistics">评议统计</a>'
    + ' | <a href="/platform/unionComment/exportZp">导出测评报告</a></p><p id="msg" style="color:red"></p>');

const BZS = [['序号', 'contentNumber'], ['评议标准', 'inspection'], ['分值', 'score'], ['单项分值', 'single_score']];

function msg(text) {
    document.getElementById('msg').textContent = text;
}

/** 调用处理方法, 得到其 Result 的 data; 回答错误时显示其消息 */
async function call(url, params) {
    msg('');
    let result;
    try {
        result = await (await fetch(url, {method: 'POST', body: new URLSearchParams(params)})).json();
    } catch (e) {
        result = {msg: '未登录或无权限'};
    }
    if (result.code !== 0) {
        msg(result.msg);
        throw new Error(result.msg);
    }
    return result.data;
}

function form(id) {
    return Object.fromEntries(new FormData(document.getElementById(id)));
}

function download(url, params) {
    location.href = url + '?' + new URLSearchParams(params);
}

function button(text, onclick) {
    const b = document.createElement('button');
    b.type = 'button';
    b.textContent = text;
    b.onclick = onclick;
    return b;
}

/** cols: [标题, 字段名或由行得到文字或元素的函数] */
function table(id, rows, cols) {
    const t = document.getElementById(id);
    t.innerHTML = '<tr>' + cols.map(c => '<th>' + c[0] + '</th>').join('') + '</tr>';
    rows.forEach(r => {
        const tr = t.insertRow();
        cols.forEach(c => {
            const v = typeof c[1] === 'function' ? c[1](r) : r[c[1]];
            tr.insertCell().append(...[].concat(v ?? ''));
        });
    });
}

/** 分页结果显示于 id 为 list 的表格, 总数显示于 total */
function page(result, cols) {
    document.getElementById('total').textContent = '共 ' + result.totalCount + ' 条, ' + result.totalPage + ' 页';
    table('list', result.list, cols);
}
